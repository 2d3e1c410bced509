// Stand-in for the camera plug-in's future chain (the camera plug-in is absent here): a future to
// which listeners are added.
package I;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public final class i_2 {
    public final CompletableFuture<?> future;

    private i_2(CompletableFuture<?> future) {
        this.future = future;
    }

    public static i_2 d(CompletableFuture<?> future) {
        return new i_2(future);
    }

    /** Runs [listener] on [executor] once the future is done, however it ends. */
    public void a(Runnable listener, Executor executor) {
        future.whenCompleteAsync((value, error) -> listener.run(), executor);
    }
}
