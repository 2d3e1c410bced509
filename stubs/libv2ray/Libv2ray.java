// Stand-in for the Xray core's Android library (libv2ray), which no registry serves: its static entry points.
// Configs are checked as the core would need them; measures and probes go directly to the URL given (no proxy).
// The Go runtime settings it is handed are kept and reported by goMemoryDiag; they change nothing here.
package libv2ray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Libv2ray {
    private static volatile String assetPath;
    private static volatile String xudpBaseKey;
    /** The Go runtime's settings as last handed: goMemLimitMb, goGcPercent, goGcTickerSec. */
    private static final Map<String, Long> runtimeEnv = new ConcurrentHashMap<>();

    private Libv2ray() {}

    public static void initCoreEnv(String assetPath, String xudpBaseKey) {
        // These values are only stored here, while the real library hands the asset path and XUDP
        // key to the core's environment.
        Libv2ray.assetPath = assetPath;
        Libv2ray.xudpBaseKey = xudpBaseKey;
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }

    public static long measureOutboundDelay(String configJson, String url) throws Exception {
        return measureOutboundDelayHeadTimeout(configJson, url, 10, "GET");
    }

    public static long measureOutboundDelayHeadTimeout(String configJson, String url, long timeoutSec) throws Exception {
        return measureOutboundDelayHeadTimeout(configJson, url, timeoutSec, "HEAD");
    }

    private static long measureOutboundDelayHeadTimeout(String configJson, String url, long timeoutSec, String method)
            throws Exception {
        checkConfig(configJson);
        long start = System.nanoTime();
        fetch(url, method, (int) (timeoutSec * 1000));
        return (System.nanoTime() - start) / 1_000_000;
    }

    public static String checkVersionX() {
        // Returns a fixed string here, while the real library reports the Xray core's version.
        return "Lite stand-in 1.0 (Xray stand-in)";
    }

    public static void forceGC() {
        System.gc();
    }

    /** Takes the runtime settings in a JSON object; a setting it lacks keeps its value. */
    public static void setRuntimeEnv(String json) throws Exception {
        JSONObject given = new JSONObject(json);
        for (String key : new String[] {"goMemLimitMb", "goGcPercent", "goGcTickerSec"}) {
            if (given.has(key)) runtimeEnv.put(key, given.getLong(key));
        }
    }

    public static String goMemoryDiag() {
        Runtime rt = Runtime.getRuntime();
        Map<String, Object> diag = new HashMap<>(runtimeEnv);
        diag.putAll(Map.of(
                "heapUsed", rt.totalMemory() - rt.freeMemory(),
                "heapTotal", rt.totalMemory(),
                "heapMax", rt.maxMemory(),
                "threads", Thread.activeCount()));
        return new JSONObject(diag).toString();
    }

    /** Writes a JSON snapshot of this JVM's memory figures and pools; answers the bytes written. */
    public static long writeHeapProfile(String path) throws Exception {
        if (path == null || path.trim().isEmpty()) throw new IllegalArgumentException("heap profile path is blank");
        JSONObject profile = new JSONObject(goMemoryDiag());
        JSONArray pools = new JSONArray();
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            pools.put(new JSONObject().put("name", pool.getName()).put("used", pool.getUsage().getUsed())
                    .put("committed", pool.getUsage().getCommitted()));
        }
        byte[] bytes = profile.put("time", System.currentTimeMillis()).put("pools", pools).toString()
                .getBytes(StandardCharsets.UTF_8);
        Files.write(Paths.get(path), bytes);
        return bytes.length;
    }

    public static String tspuRawProbe(String request) throws Exception {
        JSONObject report = new JSONObject().put("request", request);
        long start = System.nanoTime();
        try {
            if (request.contains("://")) {
                report.put("status", fetch(request, "GET", 10000).status);
            } else {
                int colon = request.lastIndexOf(':');
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(request.substring(0, colon),
                            Integer.parseInt(request.substring(colon + 1))), 10000);
                }
            }
            report.put("ok", true);
        } catch (Exception e) {
            report.put("ok", false).put("error", String.valueOf(e));
        }
        return report.put("ms", (System.nanoTime() - start) / 1_000_000).toString();
    }

    public static String tspuConfigProbe(String configJson, String request) throws Exception {
        checkConfig(configJson);
        return tspuRawProbe(request);
    }

    /** The config must be a JSON object with a non-empty "outbounds" array. */
    static JSONObject checkConfig(String configJson) throws Exception {
        JSONObject config;
        try {
            config = new JSONObject(configJson);
        } catch (Exception e) {
            throw new Exception("invalid config: not a JSON object", e);
        }
        JSONArray outbounds = config.optJSONArray("outbounds");
        if (outbounds == null || outbounds.length() == 0) {
            throw new Exception("invalid config: no outbounds");
        }
        return config;
    }

    static final class Reply {
        int status;
        String body;
        long sent;
        long received;
    }

    /** A direct request; sent counts the request line and Host header, received the response body read. */
    static Reply fetch(String url, String method, int timeoutMs) throws IOException {
        URL u = new URL(url);
        HttpURLConnection c = (HttpURLConnection) u.openConnection(Proxy.NO_PROXY);
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            Reply reply = new Reply();
            reply.status = c.getResponseCode();
            String file = u.getFile().isEmpty() ? "/" : u.getFile();
            reply.sent = (method + " " + file + " HTTP/1.1\r\nHost: " + u.getAuthority() + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8).length;
            InputStream raw = reply.status >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (raw != null) {
                try (InputStream in = raw) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        body.write(buf, 0, n);
                        reply.received += n;
                    }
                }
            }
            reply.body = body.toString(StandardCharsets.UTF_8);
            return reply;
        } finally {
            c.disconnect();
        }
    }
}
