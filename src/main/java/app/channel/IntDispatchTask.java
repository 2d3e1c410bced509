/*
 * Bundles unrelated jobs into one Runnable keyed by mode. Mode 0 answers a delay reply, 1 forwards
 * a system UI visibility change to the Flutter platform channel, 2 hands an int to a listener, and
 * any other mode closes capture-session surfaces. The two-argument constructor fixes mode 0, while
 * the three-argument one takes the mode from the caller. The type of target must therefore match
 * the chosen mode, or run fails at the cast.
 */
package app.channel;

import android.view.View;

import camera.IntListener;
import camera.ReleasableSurface;
import reply.ChannelResult;
import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import io.flutter.plugin.platform.PlatformPlugin;
import capture.CaptureSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

/**
 * One Runnable for several posted jobs; mode decides how target is cast and what value means.
 */
public final class IntDispatchTask implements Runnable {
    /**
     * Selects the branch in run; every value other than 0, 1 or 2 reaches the capture-session
     * branch.
     */
    public final int mode;
    public final int value;
    public final Object target;

    /**
     * Mode 0: value is a measured delay in milliseconds and target is the reply.
     */
    public IntDispatchTask(int value, ChannelResult target) {
        this.mode = 0;
        this.value = value;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                int ms = this.value;
                ChannelResult result = (ChannelResult) this.target;
                // Both outcomes go through success, never error. For example 120 gives {"ms":
                // 120}, and -1 gives {"error": "no_reply"}.
                if (ms >= 0) {
                    Pair pair = new Pair("ms", ms);
                    result.success(MapsKt.mapOf(pair));
                } else {
                    Pair pair2 = new Pair("error", "no_reply");
                    result.success(MapsKt.mapOf(pair2));
                }
                return;
            }
            case 1: {
                PlatformPlugin.SystemUiListener listener = (PlatformPlugin.SystemUiListener) this.target;
                int systemUiVisibility = this.value;
                PlatformChannel platformChannel = listener.plugin.platformChannel;
                // It sends true when the fullscreen system UI flag is clear,
                // meaning the system bars are visible.
                if ((systemUiVisibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    // A null callback sends the change to the Dart side without waiting for any
                    // reply.
                    platformChannel.channel.invokeMethod("SystemChrome.systemUIChange", Arrays.asList(true), null);
                } else {
                    platformChannel.channel.invokeMethod("SystemChrome.systemUIChange", Arrays.asList(false), null);
                }
                return;
            }
            // value is passed through unchanged; what it means is up to the listener.
            case 2: {
                ((IntListener) this.target).accept(this.value);
                return;
            }
            default: {
                // Sessions are only touched when value is 5. Any other value walks the set and
                // does nothing.
                LinkedHashSet<CaptureSession> sessions = (LinkedHashSet<CaptureSession>) this.target;
                int i2 = this.value;
                // Sessions are visited in the set's insertion order. value is the same for every
                // session, so either all of them are examined or none.
                for (CaptureSession session : sessions) {
                    if (i2 == 5) {
                        // The state check and the closing both happen under the session lock, so
                        // the surface list cannot change mid-loop.
                        synchronized (session.lock) {
                            if (session.isOpened() && session.surfaces != null) {
                                session.log("Close DeferrableSurfaces for CameraDevice error.");
                                ArrayList surfaces = session.surfaces;
                                // Surfaces are closed by index over a size read once, which holds
                                // because the list cannot change while the lock is held.
                                int size = surfaces.size();
                                for (int j = 0; j < size; j++) {
                                    ((ReleasableSurface) surfaces.get(j)).close();
                                }
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Serves modes 1, 2 and the default branch. Passing 0 here behaves like the two-argument
     * constructor, as long as target is a ChannelResult.
     */
    public IntDispatchTask(Object target, int value, int mode) {
        this.mode = mode;
        this.target = target;
        this.value = value;
    }
}
