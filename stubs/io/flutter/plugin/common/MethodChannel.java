// Stand-in for the Flutter host's method channel (the Flutter engine is absent here).
package io.flutter.plugin.common;

import messaging.Messenger;

public final class MethodChannel {
    /** The handler of the calls that the UI makes on a channel. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result) throws Exception;
    }

    /** The reply to a method call. */
    public interface Result {
        void success(Object value);

        void error(String code, String message, Object details);

        void notImplemented();
    }

    public final Messenger messenger;
    public final String name;

    public MethodChannel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) messenger.handlers.remove(name);
        else messenger.handlers.put(name, handler);
    }

    /** A call from the Android side to the UI; the absent UI never answers [callback]. */
    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.toUi(name, method, arguments);
    }
}
