// Stand-in for the transport uploader's deferral (the uploader is absent here): it schedules the
// request for the next attempt.
package k1;

public final class f_2 implements Runnable {
    public final i_2 uploader;
    public final e1.i_2 request;
    public final int attempt;

    public f_2(i_2 uploader, e1.i_2 request, int attempt) {
        this.uploader = uploader;
        this.request = request;
        this.attempt = attempt;
    }

    @Override
    public void run() {
        uploader.d.a(request, attempt + 1, false);
    }
}
