package app.channel;

import java.util.Map;

/**
 * Hands a result map to the callback. Callers post it to the main looper so the callback runs
 * there.
 */
public final class ResultDeliveryTask implements Runnable {
    public final int kind;
    public final A3.u_2 callback;
    public final Object result;

    public ResultDeliveryTask(A3.u_2 callback, Map result, int kind) {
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
                callback.c(result);
                break;
            }
            case 1: {
                callback.c(result);
                break;
            }
            case 2: {
                callback.c(result);
                break;
            }
            default: {
                callback.c(result);
                break;
            }
        }
    }
}
