// Stand-in for the camera plug-in's capture session (the camera plug-in is absent here): its
// surfaces, guarded by its lock, and whether it is open.
package capture;

import android.util.Log;

import java.util.ArrayList;

public class CaptureSession {
    public final Object lock = new Object();
    public ArrayList surfaces;
    private final boolean opened;

    public CaptureSession(ArrayList surfaces, boolean opened) {
        this.surfaces = surfaces;
        this.opened = opened;
    }

    public boolean isOpened() {
        synchronized (lock) {
            return opened;
        }
    }

    public void log(String message) {
        Log.d("CaptureSession", message);
    }
}
