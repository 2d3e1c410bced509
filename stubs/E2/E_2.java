// Stand-in for the camera plug-in's cancelled-operation exception (the camera plug-in is absent here).
package E2;

public final class E_2 extends Exception {
    public E_2(String message) {
        super(message);
    }
}
