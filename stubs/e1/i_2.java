// Stand-in for the transport uploader's request context (the uploader is absent here): the backend
// whose pending events are to be sent.
package e1;

public final class i_2 {
    public final String backend;

    public i_2(String backend) {
        this.backend = backend;
    }
}
