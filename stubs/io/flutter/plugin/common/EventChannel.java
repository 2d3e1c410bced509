// Stand-in for the Flutter host's event channel (the Flutter engine is absent here): the UI side
// calls "listen" or "cancel" on it, and the Android side's events are handed to the messenger's sink.
package io.flutter.plugin.common;

import messaging.Messenger;

public final class EventChannel {
    /**
     * Lacks error and endOfStream, which Flutter's EventSink also declares.
     */
    public interface EventSink {
        void success(Object event);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public final Messenger messenger;
    public final String name;

    public EventChannel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.handlers.put(name, (call, result) -> {
            if ("listen".equals(call.method)) {
                handler.onListen(call.arguments, event -> messenger.toUi(name, "event", event));
            } else if ("cancel".equals(call.method)) {
                handler.onCancel(call.arguments);
            } else {
                result.notImplemented();
                return;
            }
            result.success(null);
        });
    }
}
