// Stand-in for the camera plug-in's camera control (the camera plug-in is absent here): whether it
// is active, whether an update waits for activation, its camera and executor, and a pending completer.
package camera;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import java.util.concurrent.Executor;

public final class Camera2CameraControl {
    public boolean active;
    public boolean pendingUpdate;
    public final Camera2CameraControlImpl controlImpl;
    public final Executor executor;
    public CallbackToFutureAdapter.Completer<?> completer;

    public Camera2CameraControl(Camera2CameraControlImpl controlImpl, Executor executor) {
        this.controlImpl = controlImpl;
        this.executor = executor;
    }
}
