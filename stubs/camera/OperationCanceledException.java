// Stand-in for the camera plug-in's cancelled-operation exception (the camera plug-in is absent here).
package camera;

public final class OperationCanceledException extends Exception {
    public OperationCanceledException(String message) {
        super(message);
    }
}
