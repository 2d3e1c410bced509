// Stand-in for the camera plug-in's posted jobs (the camera plug-in is absent here): kind 4 notes
// that a camera control's pending update was applied.
package s3;

import android.util.Log;

public final class g_2 implements Runnable {
    public final int kind;
    public final Object target;

    public g_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 4) Log.d("CameraControl", "pending update applied for " + target);
    }
}
