/*
 * sink is one static, volatile slot that onListen fills and onCancel clears. send copies it into a
 * local once, so a cancel arriving in between cannot make it null during the call, and events sent
 * while no listener is attached are lost, not queued.
 */
package events;

import java.util.Map;

import io.flutter.plugin.common.EventChannel;

/**
 * Posts tunnel events to the UI over the event channel that MainActivity registers. Nothing is
 * sent while no listener is attached.
 */
public final class NotificationHelper implements EventChannel.StreamHandler {
    public static final NotificationHelper INSTANCE = new NotificationHelper();
    public static volatile EventChannel.EventSink sink;

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        sink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        sink = null;
    }

    public static void send(Map map) {
        EventChannel.EventSink events = sink;
        if (events != null) {
            events.success(map);
        }
    }
}
