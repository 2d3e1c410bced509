// Stand-in for the Flutter host's method channel (the Flutter engine is absent here).
package messaging;

import B3.MethodCallHandler;
import B3.Result;

public final class Callback {
    public final Messenger messenger;
    public final String name;

    public Callback(Messenger messenger, String name) {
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
