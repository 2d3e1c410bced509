// Stand-in for the camera plug-in's camera (the camera plug-in is absent here): it counts the
// capture requests it has applied.
package s;

import java.util.concurrent.atomic.AtomicInteger;

public final class m_2 {
    public final AtomicInteger applied = new AtomicInteger();

    /** Applies the pending capture request and completes [done] with the number applied so far. */
    public void a(W.h done) {
        done.a(applied.incrementAndGet());
    }
}
