package app.channel;

import reply.ChannelResult;
/**
 * Hands a result (a map, a list or a flag) to the callback. Callers post it to the main looper so
 * the callback runs there.
 */
public final class ResultDeliveryTask implements Runnable {
    public final int kind;
    public final ChannelResult callback;
    public final Object result;

    public ResultDeliveryTask(ChannelResult callback, Object result, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.result = result;
    }

    @Override
    public final void run() {
        // Every kind passes the result to the callback unchanged; the kind only records which task
        // built it.
        switch (kind) {
            case 0: {
                callback.success(result);
                break;
            }
            case 1: {
                callback.success(result);
                break;
            }
            case 2: {
                callback.success(result);
                break;
            }
            default: {
                callback.success(result);
                break;
            }
        }
    }
}
