// Stand-in for the camera plug-in's camera device holder (the camera plug-in is absent here): its
// state and whether the camera is available; opening it moves it to OPENING.
package camera;

public final class Camera2CameraImpl {
    /** The camera's states. */
    public enum InternalState {
        PENDING_OPEN,
        OPENING,
        OPENING_WITH_ERROR
    }

    public volatile boolean cameraAvailable;
    public volatile InternalState state = InternalState.PENDING_OPEN;

    /** Tries to open the camera device; [fromScheduledReopen] tells whether the attempt was scheduled. */
    public void tryOpenCameraDevice(boolean fromScheduledReopen) {
        state = InternalState.OPENING;
    }
}
