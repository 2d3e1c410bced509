// Stand-in for the Xray core's Android library (libv2ray), which no registry serves: one core instance.
// It checks its config, keeps its running state and counts the bytes of the requests it makes (directly, no proxy).
package libv2ray;

import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONObject;

public final class CoreController {
    private final CoreCallbackHandler handler;
    private final AtomicLong uplink = new AtomicLong();
    private final AtomicLong downlink = new AtomicLong();
    private volatile boolean running;
    private volatile String tag = "";

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public void startLoop(String configJson, int tunFd) throws Exception {
        // tunFd is ignored here, while the real core takes its TUN device from it.
        tag = Libv2ray.checkConfig(configJson).getJSONArray("outbounds").getJSONObject(0).optString("tag", "");
        running = true;
        handler.onEmitStatus(0, "started");
    }

    public void stopLoop() throws Exception {
        if (running) {
            running = false;
            handler.onEmitStatus(1, "stopped");
        }
    }

    public boolean getIsRunning() {
        return running;
    }

    /** Bytes moved for the outbound tag and direction since the last query (reset on read). */
    public long queryStats(String tag, String direction) {
        if (!this.tag.equals(tag)) return 0;
        if ("uplink".equals(direction)) return uplink.getAndSet(0);
        if ("downlink".equals(direction)) return downlink.getAndSet(0);
        return 0;
    }

    public long measureDelay(String url) throws Exception {
        long start = System.nanoTime();
        fetch(url, "GET", 10000);
        return (System.nanoTime() - start) / 1_000_000;
    }

    public String httpGetViaCore(String url, int timeoutMs) throws Exception {
        Libv2ray.Reply reply = fetch(url, "GET", timeoutMs);
        return new JSONObject().put("status", reply.status).put("body", reply.body).toString();
    }

    private Libv2ray.Reply fetch(String url, String method, int timeoutMs) throws Exception {
        if (!running) throw new IllegalStateException("core is not running");
        Libv2ray.Reply reply = Libv2ray.fetch(url, method, timeoutMs);
        uplink.addAndGet(reply.sent);
        downlink.addAndGet(reply.received);
        return reply;
    }
}
