/*
 * The worker that measured the delay fills the two Ref holders before posting this task. run reads
 * each holder once, so only the values present when it runs decide the single map that goes to
 * callback.
 */
package app.channel;

import reply.ChannelResult;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref;

/**
 * Answers a delay measurement on the main thread: {"ms": n} when a delay was measured, otherwise
 * {"error": reason}.
 */
public final class DelayReplyTask implements Runnable {
    public final Ref.LongRef delay;
    public final ChannelResult callback;
    /**
     * A set reason wins even over a valid delay. For example, delay 40 with reason "timeout" still
     * gives {"error": "timeout"}, and delay -1 with no reason gives {"error": "no_reply"}.
     */
    public final Ref.ObjectRef reason;
    // The kind only records which task built it (8: the outbound delay measurement).
    public final int kind;

    public DelayReplyTask(Ref.LongRef delay, ChannelResult callback, Ref.ObjectRef reason, int kind) {
        this.delay = delay;
        this.callback = callback;
        this.reason = reason;
        this.kind = kind;
    }

    @Override
    public final void run() {
        long ms = this.delay.element;
        Object why = this.reason.element;
        // A negative delay without a recorded reason is the core's own "no answer".
        if (ms >= 0 && why == null) {
            this.callback.success(MapsKt.mapOf(new Pair("ms", Long.valueOf(ms))));
        } else {
            this.callback.success(MapsKt.mapOf(new Pair("error", why != null ? why : "no_reply")));
        }
    }
}
