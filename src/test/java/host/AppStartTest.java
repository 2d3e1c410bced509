/*
 * Runs scripted sessions of AppStart under Robolectric and checks the transcript it prints. A
 * script mixes calls (a channel, a method and optional JSON arguments) with device events that
 * start with a colon, such as a consent answer, a clock wait or a notification tap. In the
 * transcript, ">>" lines are answers, "<<" lines go to the UI, and "--" lines report notifications
 * and the TUN device.
 */
package host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTunBuilder.class, AppStart.PostedNotifications.class, AppStart.InstallerSession.class})
public class AppStartTest {
    // Each run gets a fresh AppStart. The PrintStream flushes every line, and UTF-8 on both sides
    // keeps the Cyrillic label and the flag emoji in the expected text intact.
    static String run(String lines) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new AppStart().session(new BufferedReader(new StringReader(lines)), new PrintStream(bytes, true, "UTF-8"));
        return bytes.toString("UTF-8");
    }

    /** A file in the app's cache with the given text; its path. */
    static String file(String name, String text) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f.getPath();
    }

    static String start() throws Exception {
        return "vupen/tunnel start {\"configPath\":\"" + file("bundle.json", "{\"serverRaw\":\"vless://0b5e3f8c-1c2d-4e5f-8a9b-0c1d2e3f4a5b"
                + "@127.0.0.1:8443?security=none&type=tcp#DE\",\"serverLabel\":\"Германия\"}") + "\"}\n";
    }

    @Test
    public void startAnswersCallsShowsScreensHoldsOnlyResultScreensAndMovesTheClock() throws Exception {
        // The order matters: ":consent needed" comes before prepare so that prepare shows the
        // consent screen, and ":activity-result ok" answers that screen. The 5100 ms wait is just
        // over one 5 s tick.
        String out = run("vupen/tunnel getVersionInfo\nvupen/tunnel noSuchMethod {}\nvupen/install openInstallPermissionSettings\n"
                + "vupen/tunnel status\n:consent needed\nvupen/tunnel prepare\n:activity-result ok\n" + start() + ":wait 5100\nvupen/tunnel stop\n");
        assertTrue(out, out.contains("\"xrayCoreVersion\":\"") && out.contains(">> notImplemented\n"));
        // A plain screen is shown and holds no call; the consent screen holds prepare until it is answered.
        assertTrue(out, out.contains("<< screen android.settings.MANAGE_UNKNOWN_APP_SOURCES package:com.example.vupen_vpn\n>> success false\n"));
        assertTrue(out, out.contains("<< screen android.net.vpn.PREPARE\n>> pending\n>> success true\n"));
        // The notification's 5 s tick ran while the start waited.
        assertTrue(out, out.contains("| 00:05 |"));
    }

    @Test
    public void notificationsAreShownAndTheirButtonsTapped() throws Exception {
        // The keepalive is notification 10043, and its stop cancels it. The tunnel's notification
        // is 10042, and tapping its main button leaves the tunnel not connected.
        String out = run("vupen/tunnel startSmartConnectKeepalive {\"title\":\"Smart\"}\nvupen/tunnel stopSmartConnectKeepalive\n" + start()
                + ":tap 10042 vupen_n_btn_main\nvupen/tunnel status\n:tap 10042 vupen_n_split_last\nvupen/tunnel status\nvupen/tunnel stop\n");
        assertTrue(out, out.contains(">> success true\n-- notification 10043 Smart\n>> success true\n-- cancelled 10043\n"));
        assertTrue(out, out.contains("-- notification 10042 Connecting | Establishing a secure connection | 127.0.0.1 | Германия | — | Disconnect | Open\n"
                + "-- notification 10042 Connected \uD83C\uDDE9\uD83C\uDDEA | Traffic is protected | 127.0.0.1 | Германия | 00:00 | 0 Б | Disconnect | Open\n"));
        assertTrue(out, out.contains("-- notification 10042 Not connected | The VPN is off | 127.0.0.1 | Last server | Auto\n>> success false\n"));
        // The established device routes all of IPv4 and IPv6 and disallows only the app's own
        // package.
        assertTrue(out, out.contains("Open\n-- tun addresses [10.0.0.2/30, fd00::2/64] dns [1.1.1.1, 8.8.8.8] routes [::/0, 0.0.0.0/0] allowed [] "
                + "disallowed [com.example.vupen_vpn]\n>> success true\n"));
    }

    @Test
    public void deviceEventsSetAppsInstallerAndNetwork() throws Exception {
        String out = run(":install-app org.example.plain Plain\n:install-app org.example.sys Sys system\n:install-app org.example.offline Offline no-internet\n"
                + "vupen/tunnel listLauncherApps\nvupen/tunnel listLauncherApps {\"showSystemApps\":true}\n:can-install yes\n"
                + "vupen/install install {\"path\":\"" + file("update.apk", "apk") + "\"}\n:install-status ok\n:install-status fail Disk full\n"
                + ":install-status confirm\n:network wifi+cellular\nvupen/probe getUplinkKind\n:network vpn\nvupen/tunnel activeNetworkIsVpn\n");
        String plain = "{\"isSystem\":false,\"label\":\"Plain\",\"packageName\":\"org.example.plain\",\"iconPng\":\"<";
        // (?s) lets .* cross lines, and \Q…\E quotes the JSON literally. The first list must close
        // right after the plain app, and the second must list Sys after it.
        assertTrue(out, out.matches("(?s).*>> success \\[\\Q" + plain + "\\E\\d+ bytes>\"}]\n>> success \\[\\Q" + plain + "\\E[^\n]*\"label\":\"Sys\".*"));
        // The no-internet app must appear in neither list.
        assertFalse(out, out.contains("org.example.offline"));
        // A confirm status reports pending and also shows the install confirmation screen.
        assertTrue(out, out.contains("<< vupen/install onInstallResult {status=success, message=null}\n"
                + "<< vupen/install onInstallResult {status=failure, message=Disk full}\n"
                + "<< vupen/install onInstallResult {status=pending, message=null}\n<< screen android.content.pm.action.CONFIRM_INSTALL\n"));
        assertTrue(out, out.endsWith(">> success \"wifi\"\n>> success true\n"));
    }
}
