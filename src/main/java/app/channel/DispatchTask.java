/*
 * Runs one of three background jobs chosen by kind, casting the untyped fields to the types that
 * job needs. Kinds 0 and 1 call MainActivity.measureCoreDelay with the string argument and number,
 * then post the answer to the main looper. Kind 0 posts the raw integer through IntDispatchTask,
 * and kind 1 posts a success flag through FlagTask. Any other kind treats target as an Uploader
 * and makes one upload attempt. A guarded clock step comes first, then either direct processing or
 * a deferral depending on connectivity, and finally the supplied Runnable. Callers must pair each
 * kind with matching object types, or run throws ClassCastException.
 */
package app.channel;

import reply.ChannelResult;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.example.vupen_vpn.MainActivity;

import transport.AttemptClock;
import transport.AttemptTask;
import transport.DeferTask;
import transport.SynchronizationException;
import transport.SynchronizationGuard;
import transport.TransportContext;
import transport.Uploader;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;
    public final int number;
    public final Object callback;

    public DispatchTask(Object target, Object argument, int number, Object callback, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
        this.number = number;
        this.callback = callback;
    }

    @Override
    public final void run() {
        boolean z9;
        switch (this.kind) {
            case 0: {
                MainActivity mainActivity = (MainActivity) this.target;
                String str = (String) this.argument;
                ChannelResult channelResult = (ChannelResult) this.callback;
                int iMeasureCoreDelay = mainActivity.measureCoreDelay(str, this.number);
                new Handler(Looper.getMainLooper()).post(new IntDispatchTask(iMeasureCoreDelay, channelResult));
                return;
            }
            case 1: {
                MainActivity mainActivity2 = (MainActivity) this.target;
                String str2 = (String) this.argument;
                ChannelResult channelResult2 = (ChannelResult) this.callback;
                // Any non-negative delay counts as success: 0 or 120 gives true, and -1 gives
                // false.
                if (mainActivity2.measureCoreDelay(str2, this.number) >= 0) {
                    z9 = true;
                } else {
                    z9 = false;
                }
                // FlagTask kind 0 hands this flag to the callback's success method.
                new Handler(Looper.getMainLooper()).post(new FlagTask(channelResult2, z9, 0));
                return;
            }
            default: {
                Uploader uploader = (Uploader) this.target;
                TransportContext request = (TransportContext) this.argument;
                int attempt = this.number;
                Runnable runnable = (Runnable) this.callback;
                SynchronizationGuard guard = uploader.guard;
                try {
                    AttemptClock clock = uploader.clock;
                    // This step runs inside the guard's critical section before connectivity is
                    // checked. A SynchronizationException from it or from the deferral below skips
                    // straight to rescheduling.
                    guard.runCriticalSection(new AttemptTask(19, clock));
                    // getActiveNetworkInfo returns null when no network is active, so the null
                    // check treats that case as offline.
                    NetworkInfo activeNetworkInfo = ((ConnectivityManager) uploader.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                    if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                        // A connected network lets this attempt be processed directly, with its
                        // current attempt number.
                        uploader.logAndUpdateState(request, attempt);
                    } else {
                        // Offline attempts are deferred, and the deferral also runs under the
                        // guard.
                        guard.runCriticalSection(new DeferTask(uploader, request, attempt));
                    }
                } catch (SynchronizationException unused) {
                    // On a SynchronizationException the next attempt number is passed on.
                    uploader.workScheduler.schedule(request, attempt + 1, false);
                } finally {
                    // The completion runnable runs on every path: direct processing, deferral,
                    // rescheduling, or an exception that still propagates afterwards.
                    runnable.run();
                }
                return;
            }
        }
    }
}
