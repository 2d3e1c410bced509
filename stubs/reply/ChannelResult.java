// Stand-in for the reply that the Flutter host hands to a handler (the Flutter engine is absent here):
// it keeps the first answer, hands it to a listener and lets a caller wait for it.
package reply;

import io.flutter.plugin.common.MethodChannel.Result;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class ChannelResult implements Result {
    public volatile String outcome;
    public volatile Object value;
    public volatile String code;
    public volatile String message;
    private final CountDownLatch done = new CountDownLatch(1);
    private final Consumer<ChannelResult> listener;

    public ChannelResult(Consumer<ChannelResult> listener) {
        this.listener = listener;
    }

    private synchronized void answer(String outcome, Object value, String code, String message) {
        if (this.outcome != null) throw new IllegalStateException("Reply already submitted");
        this.outcome = outcome;
        this.value = value;
        this.code = code;
        this.message = message;
        done.countDown();
        if (listener != null) listener.accept(this);
    }

    @Override
    public void success(Object value) {
        answer("success", value, null, null);
    }

    @Override
    public void error(String code, String message, Object details) {
        // The details argument is dropped here, whereas Flutter passes it to the Dart caller
        // together with the code and message.
        answer("error", null, code, message);
    }

    @Override
    public void notImplemented() {
        answer("notImplemented", null, null, null);
    }

    /** Waits for the answer; false when none came within the time. */
    public boolean await(long millis) throws InterruptedException {
        return done.await(millis, TimeUnit.MILLISECONDS);
    }
}
