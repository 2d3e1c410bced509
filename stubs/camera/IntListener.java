// Stand-in for the camera plug-in's listener of an int value (the camera plug-in is absent here).
package camera;

public interface IntListener {
    void accept(int value);
}
