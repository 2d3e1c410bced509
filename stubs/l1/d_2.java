// Stand-in for the transport uploader's attempt clock (the uploader is absent here): it notes when
// an upload attempt last began.
package l1;

public final class d_2 {
    public volatile long lastAttemptMs;

    public void a() {
        lastAttemptMs = System.currentTimeMillis();
    }
}
