// Stand-in for the transport uploader's posted jobs (the uploader is absent here): kind 19 notes the
// start of an upload attempt on the attempt clock.
package A3;

public final class e implements Runnable {
    public final int kind;
    public final Object target;

    public e(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 19) ((l1.d_2) target).a();
    }
}
