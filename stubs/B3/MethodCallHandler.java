// Stand-in for the Flutter host's method-call handler (the Flutter engine is absent here).
package B3;

public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result) throws Exception;
}
