// Stand-in for the camera plug-in's future chain (the camera plug-in is absent here): a future to
// which listeners are added.
package camera;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

public final class FutureChain {
    public final ListenableFuture<?> future;

    private FutureChain(ListenableFuture<?> future) {
        this.future = future;
    }

    public static FutureChain from(ListenableFuture<?> future) {
        return new FutureChain(future);
    }

    /** Runs [listener] on [executor] once the future is done, however it ends. */
    public void addListener(Runnable listener, Executor executor) {
        future.addListener(listener, executor);
    }
}
