// Stand-in for the camera plug-in's deferrable surface (the camera plug-in is absent here): closing
// it releases it.
package camera;

public class ReleasableSurface {
    public volatile boolean closed;

    public void close() {
        closed = true;
    }
}
