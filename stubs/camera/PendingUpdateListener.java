// Stand-in for the camera plug-in's posted jobs (the camera plug-in is absent here): kind 4 notes
// that a camera control's pending update was applied.
package camera;

import android.util.Log;

public final class PendingUpdateListener implements Runnable {
    public final int kind;
    public final Object target;

    public PendingUpdateListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 4) Log.d("CameraControl", "pending update applied for " + target);
    }
}
