// Stand-in for the camera plug-in's camera device holder (the camera plug-in is absent here): its
// state and whether the camera is available; opening it moves it to OPENING.
package s;

public final class B_2 {
    public volatile boolean z0;
    public volatile x_2 W = x_2.PENDING_OPEN;

    /** Tries to open the camera device; [scheduled] tells whether the attempt was scheduled. */
    public void I(boolean scheduled) {
        W = x_2.OPENING;
    }
}
