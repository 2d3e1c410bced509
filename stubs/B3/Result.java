// Stand-in for the Flutter host's reply to a method call (the Flutter engine is absent here).
package B3;

public interface Result {
    void success(Object value);

    void error(String code, String message, Object details);

    void notImplemented();
}
