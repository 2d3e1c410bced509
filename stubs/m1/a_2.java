// Stand-in for the transport uploader's guard failure (the uploader is absent here).
package m1;

public final class a_2 extends RuntimeException {
    public a_2(String message) {
        super(message);
    }
}
