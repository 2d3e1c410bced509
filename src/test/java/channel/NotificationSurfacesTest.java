/*
 * Robolectric tests that drive the VPN service, the quick-settings tile, the notification receiver
 * and the smart-connect service through the app's own entry points, then read back what the shadow
 * NotificationManager holds. Most checks read the one notification posted under id 10042 and
 * inflate its big RemoteViews into a FrameLayout to read TextViews by resource id.
 * NotificationState and VupenVpnService.vpnRunning are static, so clean() resets them before every
 * test. Some tests write the files the service and tile read from getFilesDir() before anything is
 * posted.
 */
package channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.quicksettings.Tile;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.example.vupen_vpn.MainActivity;
import com.example.vupen_vpn.R;
import com.example.vupen_vpn.VupenNotifyReceiver;
import com.example.vupen_vpn.VupenQsTileService;
import com.example.vupen_vpn.VupenSmartConnectService;
import com.example.vupen_vpn.VupenVpnService;
import io.flutter.plugin.common.MethodCall;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;
import reply.ChannelResult;

@RunWith(RobolectricTestRunner.class)
public class NotificationSurfacesTest {
    /**
     * Compared verbatim as the part after "Connected " in the title, for the DE server that
     * connected() sets up.
     */
    private static final String FLAG_DE = "\uD83C\uDDE9\uD83C\uDDEA";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the manager the app posts through, so shadowOf(nm) sees every posted notification
     * and its channel.
     */
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    @Before
    public void clean() {
        // These statics outlive a single test; without the reset, a degradeCount, probe flag or
        // active flag left by one test would change the titles in the next.
        NotificationState.reset();
        // Cleared so a host resolved in one test is not already known to the next one.
        NotificationState.dnsCache.clear();
        VupenVpnService.vpnRunning = false;
    }

    private Notification posted() {
        // Every notification these tests check is posted under id 10042; if nothing is posted,
        // this returns null and title() and big() throw.
        return shadowOf(nm).getNotification(10042);
    }

    private String title() {
        return posted().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private View big() {
        // Inflates the expanded layout the way the shade would, so views can be found by id and
        // their text and visibility read.
        return posted().bigContentView.apply(app, new FrameLayout(app));
    }

    private static String text(View views, int id) {
        return ((TextView) views.findViewById(id)).getText().toString();
    }

    private void write(String name, String text) throws Exception {
        // The service and the tile read the connection start time and the last-tunnel snapshot
        // from these files.
        Files.writeString(new File(app.getFilesDir(), name).toPath(), text);
    }

    /** The service posts "connected" for a session that began ageMs ago. */
    private VupenVpnService connected(String raw, long ageMs) throws Exception {
        // Each call makes a new service with the same label, so every session shows the same
        // country in its title.
        VupenVpnService service = Robolectric.setupService(VupenVpnService.class);
        service.setServerLabel("DE · Frankfurt [1]");
        service.setServerRaw(raw);
        // The session age comes from this wall-clock start time; for example, ageMs 40000 makes
        // the session 40 s old, past the 30 s the degrade tick requires.
        write("vupen_vpn_connected_at_utc_ms", String.valueOf(System.currentTimeMillis() - ageMs));
        // Posts through the same showNotification path as a real connect, using the connected
        // string formatted with the label.
        service.showNotification(app.getString(R.string.vpn_notification_connected, service.getServerLabel()));
        return service;
    }

    @Test
    public void vpnNotificationFollowsTheTunnelStates() throws Exception {
        VupenVpnService service = Robolectric.setupService(VupenVpnService.class);
        // No server is set yet, so the label filled into the starting string may be empty; the
        // check only relies on the title.
        service.showNotification(app.getString(R.string.vpn_notification_starting, service.getServerLabel()));
        assertEquals("Connecting", title());
        // The channel has to exist after the first post, and it must be silent: low importance, no
        // sound, no badge, no vibration and no lights.
        NotificationChannel channel = nm.getNotificationChannel(NotificationState.CHANNEL_ID);
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertNull(channel.getSound());
        assertFalse(channel.canShowBadge() || channel.shouldVibrate() || channel.shouldShowLights());

        // Connected 20 s ago: the label gives the country, the link the host, and the timer runs.
        service = connected("vless://id@127.0.0.1:443?security=reality#DE", 20000);
        assertEquals("Connected " + FLAG_DE, title());
        View views = big();
        assertEquals("Германия", text(views, R.id.vupen_n_chip1_value));
        assertEquals("127.0.0.1", text(views, R.id.vupen_n_sub));
        // The elapsed-time chip appears once a connected start time has been written.
        assertEquals(View.VISIBLE, views.findViewById(R.id.vupen_n_chip2_timer).getVisibility());

        // Three failed probes (a fourth is in flight): the 5 s tick degrades only a session older than 30 s.
        NotificationState.degradeCount = 3;
        NotificationState.probeRunning = true;
        // One 5 s tick; this session is only 20 s old, so three failures leave the title
        // unchanged.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("Connected " + FLAG_DE, title());
        // A second session, 40 s old; degradeCount is set again after this repost so the next tick
        // sees three failures for this session.
        service = connected("vless://id@127.0.0.1:443", 40000);
        NotificationState.degradeCount = 3;
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // The tick on the older session switches both the title and the big subtitle to the
        // unstable state.
        assertEquals("Unstable", title());
        assertEquals("Connection is unstable", text(big(), R.id.vupen_n_sub));
        NotificationState.probeRunning = false;

        // Every failure string posts the idle state: the title "Not connected", the raw error as
        // the subtitle, and NotificationState.active false.
        for (int error : new int[] {R.string.vpn_notification_failed_tun, R.string.vpn_notification_xray_failed, R.string.vpn_notification_failed}) {
            service.showNotification(app.getString(error));
            assertEquals("Not connected", title());
            assertEquals(app.getString(error), text(big(), R.id.vupen_n_sub));
            assertFalse(NotificationState.active);
        }
    }

    @Test
    public void stopLeavesTheIdleNotificationWithItsButtons() throws Exception {
        // A 1 s old session; the snapshot written next supplies the server that the idle
        // notification shows.
        VupenVpnService service = connected("vless://id@127.0.0.1:443", 1000);
        write("vupen_tunnel_last.json", "{\"serverLabel\":\"NL · Amsterdam\",\"serverRaw\":\"trojan://p@127.0.0.1:8443\"}");
        service.setForegroundStarted(true);
        service.stopVpn();
        assertFalse(NotificationState.active);
        assertEquals("Not connected", title());
        View views = big();
        // In the idle layout the idle button row replaces the active row, and chip1 shows the
        // snapshot's NL server, not the DE session that just stopped.
        assertEquals(View.VISIBLE, views.findViewById(R.id.vupen_n_row_idle).getVisibility());
        assertEquals(View.GONE, views.findViewById(R.id.vupen_n_row_active).getVisibility());
        assertEquals("Нидерланды", text(views, R.id.vupen_n_chip1_value));

        // Each idle button carries its own PendingIntent: split-last sends the toggle broadcast,
        // the main button starts the service with STOP_VPN, and split-auto opens the autoconnect
        // link.
        views.findViewById(R.id.vupen_n_split_last).performClick();
        Intent toggle = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("vupen.action.NOTIF_TOGGLE", toggle.getAction());
        views.findViewById(R.id.vupen_n_btn_main).performClick();
        assertEquals("vupen.action.STOP_VPN", shadowOf(app).getNextStartedService().getAction());
        views.findViewById(R.id.vupen_n_split_auto).performClick();
        assertEquals("vupen://autoconnect", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void resolvedHostAndExitIpRepostTheNotification() throws Exception {
        connected("vless://id@localhost:443", 1000);
        // The host is given by name, so the first post shows it unresolved.
        assertEquals("localhost", text(big(), R.id.vupen_n_sub));
        // The lookup runs off the main thread and reposts once it has the address.
        for (int i = 0; i < 100 && !"127.0.0.1".equals(text(big(), R.id.vupen_n_sub)); i++) {
            // At most 100 rounds of 50 ms, about 5 s; each round drains the main looper so a
            // repost handed over by the background lookup gets applied.
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("127.0.0.1", text(big(), R.id.vupen_n_sub));

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // No callback is passed; the outcome is read directly from the fields.
        ChannelResult result = new ChannelResult(null);
        // The exit IP comes over the vupen/tunnel channel with padding; it is trimmed and replaces
        // the host in both the big view and the collapsed text.
        activity.messenger.send("vupen/tunnel", new MethodCall("setNotificationExitIp", Map.of("ip", " 127.0.0.9 ")), result);
        assertEquals("success", result.outcome);
        assertEquals("127.0.0.9", text(big(), R.id.vupen_n_sub));
        assertEquals("127.0.0.9", posted().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void tileAndToggleBroadcastToggleTheTunnel() throws Exception {
        VupenQsTileService tile = Robolectric.setupService(VupenQsTileService.class);
        // The tile state follows the static vpnRunning flag and is read again on each
        // onStartListening.
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertEquals("Vupen VPN", tile.getQsTile().getLabel().toString());
        VupenVpnService.vpnRunning = true;
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        tile.onClick();
        // Clicking while running asks the VPN service to stop.
        assertEquals("vupen.action.STOP_VPN", shadowOf(app).getNextStartedService().getAction());

        // Stopped: without consent, or without a snapshot, the click opens the app.
        VupenVpnService.vpnRunning = false;
        // A non-null prepare intent means consent is still missing, so the click opens
        // MainActivity; with consent but no has_snapshot preference it opens MainActivity too.
        ShadowVpnService.setPrepareResult(new Intent());
        tile.onClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        ShadowVpnService.setPrepareResult(null);
        tile.onClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        write("vupen_tunnel_last.json", "{\"serverRaw\":\"vless://id@127.0.0.1:443\"}");
        // The click starts the tunnel only once both the snapshot file and the has_snapshot flag
        // in vupen_qs_tile exist; the snapshot's path travels as an extra.
        app.getSharedPreferences("vupen_qs_tile", Context.MODE_PRIVATE).edit().putBoolean("has_snapshot", true).commit();
        tile.onClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("vupen.action.START_VPN", start.getAction());
        assertTrue(start.getStringExtra("extra_tunnel_config_path").endsWith("vupen_tunnel_last.json"));

        // The notification's toggle broadcast does the same; other actions are ignored.
        VupenVpnService.vpnRunning = true;
        // Called directly with an unknown action, the receiver starts nothing.
        new VupenNotifyReceiver().onReceive(app, new Intent("vupen.action.OTHER"));
        assertNull(shadowOf(app).getNextStartedService());
        // A package-scoped broadcast reaches the registered receiver only after the main looper
        // idles.
        app.sendBroadcast(new Intent("vupen.action.NOTIF_TOGGLE").setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertEquals("vupen.action.STOP_VPN", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void smartConnectRunsItsForegroundServiceUntilStopped() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ChannelResult started = new ChannelResult(null);
        activity.messenger.send("vupen/tunnel", new MethodCall("startSmartConnectKeepalive", Map.of("title", "  Smart  ")), started);
        // The reply waits until the service has really started, so nothing has arrived yet.
        assertNull(started.outcome);
        // The test plays the system here: it builds the service from the intent the app asked to
        // start and runs onStartCommand, and only then does the reply become true.
        org.robolectric.android.controller.ServiceController<VupenSmartConnectService> controller =
                Robolectric.buildService(VupenSmartConnectService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertEquals(Boolean.TRUE, started.value);
        assertTrue(VupenSmartConnectService.running);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // The padded title arrives trimmed, and the foreground notification uses its own channel.
        assertEquals("Smart", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("vupen_smart_connect", notification.getChannelId());

        // A blank title gives the app name.
        ChannelResult updated = new ChannelResult(null);
        activity.messenger.send("vupen/tunnel", new MethodCall("updateSmartConnectKeepalive", Map.of("title", "  ")), updated);
        // Each update reaches the same instance as a new start command with a higher start id.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals("Vupen VPN", shadowOf(controller.get()).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        ChannelResult stopped = new ChannelResult(null);
        activity.messenger.send("vupen/tunnel", new MethodCall("stopSmartConnectKeepalive", null), stopped);
        // Stopping is a start command too; after it the service has left the foreground and the
        // running query answers false.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        ChannelResult running = new ChannelResult(null);
        activity.messenger.send("vupen/tunnel", new MethodCall("isSmartConnectKeepaliveRunning", null), running);
        assertEquals(Boolean.FALSE, running.value);
    }
}
