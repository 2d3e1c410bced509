// Stand-in for the camera plug-in's future completer (the camera plug-in is absent here): it
// completes the future it was made for.
package W;

import java.util.concurrent.CompletableFuture;

public final class h {
    public final CompletableFuture<Object> future = new CompletableFuture<>();

    public void a(Object value) {
        future.complete(value);
    }

    public void b(Throwable error) {
        future.completeExceptionally(error);
    }
}
