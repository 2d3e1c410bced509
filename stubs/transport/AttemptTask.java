// Stand-in for the transport uploader's posted jobs (the uploader is absent here): kind 19 notes the
// start of an upload attempt on the attempt clock.
package transport;

public final class AttemptTask implements Runnable {
    public final int kind;
    public final Object target;

    public AttemptTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 19) ((AttemptClock) target).markAttempt();
    }
}
