// Stand-in for the camera plug-in's future resolver (the camera plug-in is absent here): kind 0 has
// the camera apply its pending request.
package s;

public final class f_2 {
    public final m_2 camera;
    public final int kind;

    public f_2(m_2 camera, int kind) {
        this.camera = camera;
        this.kind = kind;
    }

    public void a(W.h completer) {
        if (kind == 0) camera.a(completer);
    }
}
