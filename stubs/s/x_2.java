// Stand-in for the camera plug-in's camera states (the camera plug-in is absent here).
package s;

public enum x_2 {
    PENDING_OPEN,
    OPENING,
    OPENING_WITH_ERROR
}
