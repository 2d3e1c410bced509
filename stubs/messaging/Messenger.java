// Stand-in for the Flutter engine's messenger (the Flutter engine and its Dart UI are absent here):
// calls from the UI side are routed by channel name to the registered handler; calls and events
// from the Android side to the UI are handed to the sink, which prints them by default.
package messaging;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import reply.ChannelResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class Messenger {
    public final Map<String, MethodCallHandler> handlers = new ConcurrentHashMap<>();
    public volatile Consumer<String> sink = System.out::println;

    /** Hands a call on [channel] to its handler; a channel with no handler answers not implemented. */
    public void send(String channel, MethodCall call, ChannelResult result) {
        MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, result);
        } catch (Exception e) {
            // Any exception becomes an error reply with code "error" and null details, whereas
            // Flutter's method channel puts the exception's stack trace in the details.
            result.error("error", String.valueOf(e.getMessage()), null);
        }
    }

    public void toUi(String channel, String what, Object value) {
        sink.accept("<< " + channel + " " + what + " " + value);
    }
}
