// Stand-in for the transport uploader's guard failure (the uploader is absent here).
package transport;

public final class SynchronizationException extends RuntimeException {
    public SynchronizationException(String message) {
        super(message);
    }
}
