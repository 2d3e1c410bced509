package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import com.example.vupen_vpn.MainActivity;
import com.sun.net.httpserver.HttpServer;
import io.flutter.plugin.common.MethodCall;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import reply.ChannelResult;

@RunWith(RobolectricTestRunner.class)
public class ProbeCallsTest {
    private static final String CONFIG = "{\"outbounds\":[{\"protocol\":\"freedom\"}]}";
    private MainActivity activity;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            boolean denied = ex.getRequestURI().getPath().equals("/auth");
            byte[] body = (denied ? "denied" : ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-Req") + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("X-Test", "yes");
            ex.sendResponseHeaders(denied ? 401 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private ChannelResult send(String channel, String method, Object... kv) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) args.put((String) kv[i], kv[i + 1]);
        ChannelResult result = new ChannelResult(null);
        activity.messenger.send(channel, new MethodCall(method, args), result);
        return result;
    }

    private static ChannelResult answered(ChannelResult result) throws Exception {
        for (int i = 0; i < 300 && !result.await(50); i++) shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private ChannelResult call(String channel, String method, Object... kv) throws Exception {
        return answered(send(channel, method, kv));
    }

    private Object value(String channel, String method, Object... kv) throws Exception {
        ChannelResult result = call(channel, method, kv);
        assertEquals("success", result.outcome);
        return result.value;
    }

    private static int closedPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void httpGetAndPostAnswerStatusBodyAndHeaders() throws Exception {
        Map<?, ?> get = (Map<?, ?>) value("vupen/probe", "httpGet", "url", base + "/x", "headers", Map.of("X-Req", "1"));
        assertEquals(true, get.get("ok"));
        assertEquals(200, get.get("statusCode"));
        assertEquals("GET 1 ", get.get("body"));
        assertEquals("yes", ((Map<?, ?>) get.get("headers")).get("X-test"));
        assertEquals("tunneled", get.get("mode"));
        Map<?, ?> post = (Map<?, ?>) value("vupen/probe", "httpPost", "url", base + "/x", "body", "hi", "bypassTunnel", true);
        assertEquals("POST null hi", post.get("body"));
        assertEquals("direct", post.get("mode"));
        Map<?, ?> denied = (Map<?, ?>) value("vupen/probe", "httpGet", "url", base + "/auth");
        assertEquals(false, denied.get("ok"));
        assertEquals("http_401", denied.get("error"));
        assertEquals("denied", denied.get("body"));
        assertEquals("host", ((Map<?, ?>) value("vupen/probe", "httpPost", "url", "  ")).get("error"));
        Map<?, ?> core = (Map<?, ?>) value("vupen/probe", "httpGet", "url", base, "viaLoopbackSocks", true);
        assertEquals(Map.of("ok", false, "error", "core_unavailable", "mode", "core"), core);
    }

    @Test
    public void tcpConnectTimesOpenPortsAndNamesFailures() throws Exception {
        Map<?, ?> open = (Map<?, ?>) value("vupen/probe", "tcpConnect", "host", "127.0.0.1", "port", server.getAddress().getPort());
        assertEquals("tunneled", open.get("mode"));
        assertTrue(((Integer) open.get("ms")) >= 0);
        assertEquals("refused", ((Map<?, ?>) value("vupen/probe", "tcpConnect", "host", "127.0.0.1", "port", closedPort())).get("error"));
        Map<String, String> offline = Map.of("mode", "offline", "error", "host");
        assertEquals(offline, value("vupen/probe", "tcpConnect", "host", " ", "port", 80));
        assertEquals(offline, value("vupen/probe", "tcpConnect", "host", "127.0.0.1"));
        // curlMaskHttps always goes to port 443, which nothing serves here.
        assertEquals(Map.of("mode", "tunneled", "error", "refused"),
                value("vupen/probe", "curlMaskHttps", "maskHost", "example.com", "nodeIp", "127.0.0.1"));
    }

    @Test
    public void uplinkKindFollowsTheActiveNetworksTransports() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        int[][] transports = {{1}, {0}, {0, 1}, {3}};
        String[] kinds = {"wifi", "cellular", "wifi", "other"};
        for (int i = 0; i < kinds.length; i++) {
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            for (int t : transports[i]) shadowOf(caps).addTransportType(t);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
            assertEquals(kinds[i], value("vupen/probe", "getUplinkKind"));
        }
    }

    @Test
    public void outboundDelayGoesThroughTheGivenConfig() throws Exception {
        ChannelResult blank = call("vupen/tunnel", "measureOutboundDelay", "serverRaw", " ");
        assertEquals("bad_args", blank.code);
        Map<?, ?> ok = (Map<?, ?>) value("vupen/tunnel", "measureOutboundDelay", "serverRaw", "vless://x@127.0.0.1:1",
                "xrayConfig", CONFIG, "probeUrl", base + "/204");
        assertTrue(((Long) ok.get("ms")) >= 0);
        assertEquals(Map.of("error", "refused"), value("vupen/tunnel", "measureOutboundDelay", "serverRaw", "vless://x@127.0.0.1:1",
                "xrayConfig", CONFIG, "probeUrl", "http://127.0.0.1:" + closedPort() + "/"));
    }

    @Test
    public void cancelAnswersMeasuresInFlightAsCancelled() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ChannelResult pending = send("vupen/tunnel", "measureOutboundDelay", "serverRaw", "vless://x@127.0.0.1:1",
                    "xrayConfig", CONFIG, "probeUrl", "http://127.0.0.1:" + silent.getLocalPort() + "/");
            while (activity.pendingFutures.isEmpty()) Thread.sleep(10);
            assertEquals(true, value("vupen/tunnel", "cancelOutboundDelayMeasures"));
            assertEquals(Map.of("error", "cancelled"), answered(pending).value);
        }
    }

    @Test
    public void tunnelProbesWithoutATunnelAndCoreProbes() throws Exception {
        assertEquals(false, value("vupen/tunnel", "pStatus", "probeUrl", base, "timeoutSec", 1));
        assertEquals(Map.of("error", "no_reply"), value("vupen/tunnel", "tunnelHeadProbe", "probeUrl", base, "timeoutSec", 1));
        String request = "127.0.0.1:" + server.getAddress().getPort();
        assertTrue(((String) value("vupen/tunnel", "tspuRawProbe", "request", request)).contains("\"ok\":true"));
        assertTrue(((String) value("vupen/tunnel", "tspuRawProbe", "request", "host:notaport")).contains("\"ok\":false"));
        assertEquals("bad_args", call("vupen/tunnel", "tspuConfigProbe", "xrayConfig", " ", "request", request).code);
        assertTrue(((String) value("vupen/tunnel", "tspuConfigProbe", "xrayConfig", CONFIG, "request", "127.0.0.1:" + closedPort()))
                .contains("\"ok\":false"));
    }
}
