// Stand-in for the transport uploader's attempt clock (the uploader is absent here): it notes when
// an upload attempt last began.
package transport;

public final class AttemptClock {
    public volatile long lastAttemptMs;

    public void markAttempt() {
        lastAttemptMs = System.currentTimeMillis();
    }
}
