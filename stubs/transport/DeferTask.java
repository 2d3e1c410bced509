// Stand-in for the transport uploader's deferral (the uploader is absent here): it schedules the
// request for the next attempt.
package transport;

public final class DeferTask implements Runnable {
    public final Uploader uploader;
    public final TransportContext request;
    public final int attempt;

    public DeferTask(Uploader uploader, TransportContext request, int attempt) {
        this.uploader = uploader;
        this.request = request;
        this.attempt = attempt;
    }

    @Override
    public void run() {
        uploader.workScheduler.schedule(request, attempt + 1, false);
    }
}
