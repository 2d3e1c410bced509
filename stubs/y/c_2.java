// Stand-in for the camera plug-in's camera control (the camera plug-in is absent here): whether it
// is active, whether an update waits for activation, its camera and executor, and a pending completer.
package y;

import java.util.concurrent.Executor;

public final class c_2 {
    public boolean a;
    public boolean b;
    public final s.m_2 c;
    public final Executor d;
    public W.h g;

    public c_2(s.m_2 camera, Executor executor) {
        this.c = camera;
        this.d = executor;
    }
}
