// Stand-in for the camera plug-in's future resolver (the camera plug-in is absent here): kind 0 has
// the camera apply its pending request.
package camera;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class ControlResolver implements CallbackToFutureAdapter.Resolver<Object> {
    public final Camera2CameraControlImpl camera;
    public final int kind;

    public ControlResolver(Camera2CameraControlImpl camera, int kind) {
        this.camera = camera;
        this.kind = kind;
    }

    @Override
    public Object attachCompleter(CallbackToFutureAdapter.Completer<Object> completer) {
        if (kind == 0) camera.applyPendingRequest(completer);
        return "applyPendingRequest";
    }
}
