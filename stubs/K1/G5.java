// Stand-in for the camera plug-in's future adapter (the camera plug-in is absent here): it hands a
// resolver a completer and returns the completer's future.
package K1;

import java.util.concurrent.CompletableFuture;

public final class G5 {
    public static CompletableFuture<Object> a(s.f_2 resolver) {
        W.h completer = new W.h();
        resolver.a(completer);
        return completer.future;
    }
}
