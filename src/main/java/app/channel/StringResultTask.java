/*
 * Carries one string and a ChannelResult. Kind 0 runs Libv2ray.tspuRawProbe on the string off the
 * main thread and posts the probe output back as a new task. Kind 1 replies with a map {"error":
 * value}. Kinds 2 and higher reply with the string itself.
 */
package app.channel;

import reply.ChannelResult;
import android.os.Handler;
import android.os.Looper;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import libv2ray.Libv2ray;

public final class StringResultTask implements Runnable {
    public final int kind;
    public final ChannelResult callback;
    public final String value;

    public StringResultTask(ChannelResult channelResult, String str, int kind) {
        this.kind = kind;
        this.callback = channelResult;
        this.value = str;
    }

    @Override
    public final void run() {
        String str = this.value;
        ChannelResult channelResult = this.callback;
        switch (this.kind) {
            case 0: {
                String strTspuRawProbe = null;
                try {
                    strTspuRawProbe = Libv2ray.tspuRawProbe(str);
                } catch (Throwable unused) {
                    // A failed probe is reported as a null result.
                }
                // The posted copy uses kind 3, so on the main looper it only calls success and
                // does not probe again.
                new Handler(Looper.getMainLooper()).post(new StringResultTask(channelResult, strTspuRawProbe, 3));
                return;
            }
            case 1: {
                // A null string still produces a one-entry map, with "error" mapped to null.
                channelResult.success(MapsKt.mapOf(new Pair("error", str)));
                return;
            }
            case 2: {
                channelResult.success(str);
                return;
            }
            default: {
                channelResult.success(str);
                return;
            }
        }
    }

    /**
     * This two-argument constructor always builds the probing kind 0.
     */
    public StringResultTask(String str, ChannelResult channelResult) {
        this.kind = 0;
        this.value = str;
        this.callback = channelResult;
    }
}
