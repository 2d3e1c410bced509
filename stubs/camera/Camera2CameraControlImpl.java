// Stand-in for the camera plug-in's camera (the camera plug-in is absent here): it counts the
// capture requests it has applied.
package camera;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import java.util.concurrent.atomic.AtomicInteger;

public final class Camera2CameraControlImpl {
    public final AtomicInteger applied = new AtomicInteger();

    /** Applies the pending capture request and completes [done] with the number applied so far. */
    public void applyPendingRequest(CallbackToFutureAdapter.Completer<Object> done) {
        done.set(applied.incrementAndGet());
    }
}
