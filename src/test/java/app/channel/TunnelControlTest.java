package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import channel.NotificationState;
import channel.TunnelState;
import com.example.vupen_vpn.VupenVpnService;
import host.AppStart;
import host.ShadowTunBuilder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import libv2ray.Libv2ray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import reply.ChannelResult;

/** The tunnel channel (mode 1) as MainActivity registers it, driven through the start's host. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTunBuilder.class)
public class TunnelControlTest {
    static final String VLESS = "vless://0b5e3f8c-1c2d-4e5f-8a9b-0c1d2e3f4a5b@127.0.0.1:8443?security=none&type=tcp#DE";
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    AppStart host;
    Context ctx;

    @Before
    public void boot() {
        host = new AppStart();
        host.boot(new PrintStream(printed, true));
        ctx = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopTunnel() throws Exception {
        tunnel("stop", null);
    }

    Object tunnel(String method, Object args) throws Exception {
        ChannelResult r = host.call("vupen/tunnel", method, args);
        return r.outcome.equals("error") ? r.code : r.value;
    }

    Map<String, Object> bundle(String json) {
        File f = new File(ctx.getCacheDir(), "bundle" + System.nanoTime() + ".json");
        FilesKt.writeText(f, json, Charsets.UTF_8);
        return Collections.singletonMap("configPath", f.getPath());
    }

    @Test
    public void startRunsTheTunnelThroughTheCoreAndStopBringsItDown() throws Exception {
        FilesKt.writeText(new File(ctx.getFilesDir(), "vupen_tunnel_exclude.json"),
                "{\"enabled\":true,\"excludeCidrs\":[\"10.0.0.0/8\",\" \",\"bad\"]}", Charsets.UTF_8);
        Map<String, Object> args = new HashMap<>(bundle("{\"serverRaw\":\"" + VLESS + "\",\"serverLabel\":\"DE · Frankfurt\"}"));
        shadowOf(ctx.getPackageManager()).addPackage("org.example.bypass");
        args.put("bypassPackages", Arrays.asList("org.example.bypass", "org.example.absent"));
        assertEquals(true, tunnel("start", args));
        assertEquals(true, tunnel("status", null));
        assertEquals(VLESS, tunnel("activeTunnelServerRaw", null));
        assertTrue(System.currentTimeMillis() - (Long) tunnel("androidVpnConnectedDateMs", null) < 60_000);
        assertTrue(TunnelState.core.getIsRunning());
        assertTrue(NotificationState.active);
        // The bundle is consumed; only the snapshot that start saved stays.
        assertFalse(new File((String) args.get("configPath")).exists());
        assertTrue(new File(ctx.getFilesDir(), "vupen_tunnel_last.json").isFile());
        // Routes come from the exclude file: the default route plus the one valid exclusion. The app itself and
        // the installed bypass package stay out of the tunnel; a package not installed is skipped.
        assertTrue(ShadowTunBuilder.lastDevice, ShadowTunBuilder.lastDevice.endsWith(
                " routes [::/0, 0.0.0.0/0, exclude 10.0.0.0/8] allowed [] disallowed [com.example.vupen_vpn, org.example.bypass]"));
        assertTrue(((Map<?, ?>) tunnel("getTunnelTrafficTotals", null)).containsKey("downlink"));

        assertEquals(true, tunnel("stop", null));
        assertEquals(false, tunnel("status", null));
        assertNull(TunnelState.core);
        assertNull(tunnel("activeTunnelServerRaw", null));
        assertNull(tunnel("androidVpnConnectedDateMs", null));
        // Started from the snapshot itself (the tile's toggle), the bundle is kept.
        ServiceController.toggleVpn(ctx);
        host.pump(0);
        assertEquals(true, tunnel("status", null));
        assertTrue(new File(ctx.getFilesDir(), "vupen_tunnel_last.json").isFile());
    }

    @Test
    public void startRejectsBadArgumentsAndReportsStartupErrorsOnce() throws Exception {
        assertEquals("bad_args", tunnel("start", Collections.singletonMap("configPath", " ")));
        assertEquals("bad_config", tunnel("start", Collections.singletonMap("configPath", "/no/such/bundle.json")));
        assertEquals(true, tunnel("start", bundle("{\"serverLabel\":\"x\"}")));
        assertEquals(false, tunnel("status", null));
        String error = (String) tunnel("peekStartupError", null);
        assertTrue(error, error.contains("serverRaw"));
        assertEquals(error, tunnel("consumeStartupError", null));
        assertNull(tunnel("consumeStartupError", null));
    }

    @Test
    public void prepareWaitsForConsentAndAnswersBusyMeanwhile() throws Exception {
        assertEquals(true, tunnel("prepare", null));
        host.event(":consent", "needed");
        ChannelResult first = host.send("vupen/tunnel", "prepare", null);
        assertEquals("busy", tunnel("prepare", null));
        host.event(":activity-result", "ok");
        assertTrue(first.await(1000));
        assertEquals(true, first.value);
    }

    @Test
    public void revokeFromOutsideSendsSupersededOnceAndFlagsIt() throws Exception {
        host.call("vupen/tunnel_superseded", "listen", null);
        tunnel("start", bundle("{\"serverRaw\":\"" + VLESS + "\"}"));
        host.event(":revoke");
        host.pump(0);
        assertTrue(printed.toString(), printed.toString().contains("<< vupen/tunnel_superseded event {reason=superseded}"));
        assertEquals(false, tunnel("status", null));
        assertEquals("superseded", tunnel("consumeTunnelExternalStopPending", null));
        assertEquals(false, tunnel("consumeTunnelSupersededPending", null));
    }

    @Test
    public void reloadCoreRestartsOnlyWithABundleThatHasXrayJson() throws Exception {
        tunnel("start", bundle("{\"serverRaw\":\"" + VLESS + "\"}"));
        Map<String, Object> next = bundle("{\"xrayJson\":\"{\\\"outbounds\\\":[{\\\"tag\\\":\\\"proxy2\\\",\\\"protocol\\\":\\\"freedom\\\"}]}\"}");
        assertEquals(true, tunnel("reloadCore", next));
        assertTrue(VupenVpnService.activeConfigJson.contains("proxy2"));
        assertEquals(false, tunnel("reloadCore", bundle("{\"serverRaw\":\"" + VLESS + "\"}")));
        assertTrue(VupenVpnService.activeConfigJson.contains("proxy2"));
        assertTrue(TunnelState.core.getIsRunning());
        // A config the core refuses rolls back to the running one, and so does the server it reports.
        assertEquals(false, tunnel("reloadCore", bundle("{\"serverRaw\":\"vless://x@localhost:9443\",\"xrayJson\":\"{not json\"}")));
        assertEquals(VLESS, tunnel("activeTunnelServerRaw", null));
    }

    @Test
    @Config(qualifiers = "ru")
    public void diagnosticsAndRuntimeSettings() throws Exception {
        assertNotNull(((Map<?, ?>) tunnel("getTunnelMemoryStats", null)).get("residentMb"));
        assertTrue(Double.parseDouble((String) tunnel("getTunnelResidentMb", null)) > 0);
        assertNull(tunnel("forceGC", null));
        assertEquals("debugHeapProfile", tunnel("debugHeapProfile", Collections.singletonMap("path", " ")));
        File heap = new File(ctx.getCacheDir(), "heap.prof");
        assertTrue((Long) tunnel("debugHeapProfile", Collections.singletonMap("path", heap.getPath())) > 0 && heap.isFile());

        File advanced = new File(ctx.getFilesDir(), "vupen_tunnel_advanced.json");
        FilesKt.writeText(advanced, "{\"keep\":1}", Charsets.UTF_8);
        tunnel("setRuntimeEnv", Map.of("goMemLimitMb", 100, "goGcPercent", 5));
        JSONObject saved = new JSONObject(FilesKt.readText(advanced, Charsets.UTF_8));
        assertEquals("{\"keep\":1,\"goMemLimitMb\":60,\"goGcPercent\":10,\"goGcTickerSec\":30}", saved.toString());
        assertEquals(false, tunnel("applyLiveGoMemLimitMb", Collections.singletonMap("goMemLimitMb", 40)));
        // The next start's core gets the stored settings; a running core takes a new limit.
        tunnel("start", bundle("{\"serverRaw\":\"" + VLESS + "\"}"));
        JSONObject diag = new JSONObject((String) tunnel("goMemoryDiag", null));
        assertEquals("40 10 30", diag.get("goMemLimitMb") + " " + diag.get("goGcPercent") + " " + diag.get("goGcTickerSec"));
        assertEquals(true, tunnel("applyLiveGoMemLimitMb", Collections.singletonMap("goMemLimitMb", 50)));
        assertEquals(50, new JSONObject((String) tunnel("goMemoryDiag", null)).getInt("goMemLimitMb"));

        assertNull(tunnel("writeTunnelExcludeConfig", Collections.singletonMap("json", "{\"enabled\":false}")));
        assertEquals("{\"enabled\":false}", tunnel("readTunnelExcludeConfig", null));
        assertEquals(false, tunnel("activeNetworkIsVpn", null));
        assertEquals(false, tunnel("isAndroidTv", null));
        Map<?, ?> version = (Map<?, ?>) tunnel("getVersionInfo", null);
        assertEquals(Libv2ray.checkVersionX(), version.get("xrayCoreVersion"));
        assertEquals("1.0.0 (1)", version.get("appVersion"));
    }
}
