// Stand-in for the transport uploader's request context (the uploader is absent here): the backend
// whose pending events are to be sent.
package transport;

public final class TransportContext {
    public final String backendName;

    public TransportContext(String backendName) {
        this.backendName = backendName;
    }
}
