/*
 * Gathers static helpers for the VPN app: a tunnel liveness check, toggling the VPN from the
 * quick-settings tile, refreshing that tile, saving the last tunnel config, parsing helpers, and
 * starting smart connect. saveSnapshot writes the shared data: the private file
 * vupen_tunnel_last.json and the vupen_qs_tile preferences. toggleVpn and isLastTunnelConfig read
 * that data back. isTunnelAlive keeps a traffic baseline in lastTrafficBytes between calls. Smart
 * connect hands its completion callback to VupenSmartConnectService.connectionMonitor, which
 * notifySmartConnectDone later consumes.
 */
package app.channel;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.VpnService;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;
import androidx.core.content.ContextCompat;
import channel.TunnelState;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import com.example.vupen_vpn.MainActivity;
import com.example.vupen_vpn.R;
import com.example.vupen_vpn.VupenQsTileService;
import com.example.vupen_vpn.VupenSmartConnectService;
import com.example.vupen_vpn.VupenVpnService;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import libv2ray.CoreController;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ServiceController {
    /**
     * The URLs are tried in order, and the first non-negative delay counts as alive.
     */
    public static final String[] probeUrls = {"https://www.gstatic.com/generate_204", "https://cp.cloudflare.com/generate_204"};
    public static volatile MethodChannel channel = null;
    /**
     * -1 means there is no earlier reading yet, so the first check cannot count traffic growth.
     */
    public static volatile long lastTrafficBytes = -1;

    /**
     * Returns true when the core is null or not running, so no running tunnel counts as alive. For
     * example, if the previous reading was 1000 bytes and the current one is 1500, it returns true
     * without probing. On the first call, with the baseline at -1, it only records the reading and
     * then probes. The baseline is updated on every call, whatever the probe result.
     */
    public static boolean isTunnelAlive() {
        TunnelState tunnelState = TunnelState.instance;
        CoreController controller = TunnelState.core;
        if (controller != null && controller.getIsRunning()) {
            // Growing traffic since the last check counts as alive; otherwise fall back to delay probes
            try {
                // The second value of the traffic pair is read as the byte total; any failure
                // here, such as a null or a failed cast, skips straight to the probes.
                long totalBytes = (Long) tunnelState.getTrafficStats().getSecond();
                long prev = lastTrafficBytes;
                lastTrafficBytes = totalBytes;
                if (prev >= 0 && totalBytes > prev) return true;
            } catch (Throwable ignored) {}
            for (String url : probeUrls) {
                long delay;
                try {
                    // The core is read again before each probe because it may stop between probes;
                    // the delay stays -1 when it is stopped or when measuring throws.
                    CoreController current = TunnelState.core;
                    delay = -1L;
                    if (current != null && current.getIsRunning()) {
                        try {
                            delay = current.measureDelay(url);
                        } catch (Exception ignored) {}
                    }
                } catch (Throwable ignored) {
                    continue;
                }
                if (delay >= 0) return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The monitor is cleared before it is invoked, so each registered callback fires at most once,
     * even if this method is called again or re-entered.
     */
    public static void notifySmartConnectDone(boolean ok) {
        Function1 monitor = VupenSmartConnectService.connectionMonitor;
        VupenSmartConnectService.connectionMonitor = null;
        if (monitor != null) {
            monitor.invoke(ok);
        }
    }

    /**
     * Compares canonical paths, so relative paths, paths with .. or links that point to the saved
     * snapshot file also match. A blank path or any I/O error gives false.
     */
    public static boolean isLastTunnelConfig(VupenVpnService service, String configPath) {
        Intrinsics.checkNotNullParameter(configPath, "path");
        String trimmedPath = StringsKt.trim(configPath).toString();
        if (trimmedPath.length() == 0) return false;
        try {
            String canonicalConfigPath = new File(trimmedPath).getCanonicalPath();
            File lastTunnelFile = FilesKt.resolve(service.getApplicationContext().getFilesDir(), "vupen_tunnel_last.json");
            return Intrinsics.areEqual(canonicalConfigPath, lastTunnelFile.getCanonicalPath());
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * A missing key or a non-array value gives an empty list. Elements are read with optString,
     * trimmed, and dropped when blank; for example [" a ", "", 3] becomes ["a", "3"].
     */
    public static List<String> parseStringList(JSONObject json, String key) {
        JSONArray array = json.optJSONArray(key);
        if (array == null) return CollectionsKt.emptyList();
        ArrayList<String> result = new ArrayList<>(array.length());
        int length = array.length();
        for (int i = 0; i < length; i++) {
            String element = array.optString(i, "");
            Intrinsics.checkNotNullExpressionValue(element, "optString(...)");
            String trimmed = StringsKt.trim(element).toString();
            if (trimmed.length() > 0) result.add(trimmed);
        }
        return result;
    }

    /**
     * Checks run in order. A running VPN is stopped. Missing VPN consent or a missing snapshot
     * opens MainActivity instead. Otherwise the VPN is started from the saved config, with the
     * saved app filter settings.
     */
    public static void toggleVpn(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Context appContext = context.getApplicationContext();
        if (VupenVpnService.vpnRunning) {
            Intent intent = new Intent(appContext, VupenVpnService.class);
            intent.setAction("vupen.action.STOP_VPN");
            appContext.startService(intent);
            return;
        }
        // A non-null result from prepare means the user has not yet granted VPN consent.
        if (VpnService.prepare(appContext) != null) {
            Intent mainIntent = new Intent(appContext, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(mainIntent);
            return;
        }
        File tunnelConfigFile = FilesKt.resolve(appContext.getApplicationContext().getFilesDir(), "vupen_tunnel_last.json");
        // Both a non-empty snapshot file and the has_snapshot flag are needed; either one missing
        // sends the user to the app.
        if (!(tunnelConfigFile.isFile() && tunnelConfigFile.length() > 0) || !appContext.getApplicationContext().getSharedPreferences("vupen_qs_tile", Context.MODE_PRIVATE).getBoolean("has_snapshot", false)) {
            Intent mainIntent = new Intent(appContext, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(mainIntent);
            return;
        }
        String configPath = FilesKt.resolve(appContext.getApplicationContext().getFilesDir(), "vupen_tunnel_last.json").getAbsolutePath();
        // Saved package names are trimmed and blanks dropped; the extra is only added when at
        // least one name is left.
        Set<String> bypassSet = appContext.getApplicationContext().getSharedPreferences("vupen_qs_tile", Context.MODE_PRIVATE).getStringSet("bypass_packages", null);
        Collection<String> bypassList;
        if (bypassSet == null) {
            bypassList = CollectionsKt.emptyList();
        } else {
            ArrayList<String> trimmed = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(bypassSet, 10));
            for (String packageName : bypassSet) {
                trimmed.add(StringsKt.trim(packageName).toString());
            }
            ArrayList<String> nonEmpty = new ArrayList<>();
            for (String packageName : trimmed) {
                if (packageName.length() > 0) {
                    nonEmpty.add(packageName);
                }
            }
            bypassList = CollectionsKt.toList(nonEmpty);
        }
        boolean includeOnly = appContext.getApplicationContext().getSharedPreferences("vupen_qs_tile", Context.MODE_PRIVATE).getBoolean("include_only", false);
        Intent intent = new Intent(appContext, VupenVpnService.class);
        intent.setAction("vupen.action.START_VPN");
        intent.putExtra("extra_tunnel_config_path", configPath);
        intent.putExtra("extra_app_filter_include_only", includeOnly);
        if (!bypassList.isEmpty()) {
            intent.putStringArrayListExtra("extra_bypass_packages", new ArrayList<>(bypassList));
        }
        // From API 26 the service is started as a foreground service; older versions use a plain
        // start.
        if (Build.VERSION.SDK_INT >= 26) {
            ContextCompat.startForegroundService(appContext, intent);
        } else {
            appContext.startService(intent);
        }
        refreshQsTile(appContext);
    }

    public static Pair<InetAddress, Integer> parseCidr(String raw) {
        String trimmed = StringsKt.trim(raw).toString();
        if (trimmed.length() == 0) return null;
        List<String> parts = StringsKt.split(trimmed, new String[]{"/"}, false, 0);
        if (parts.size() != 2) return null;
        String hostStr = StringsKt.trim(parts.get(0)).toString();
        Integer prefix = StringsKt.toIntOrNull(StringsKt.trim(parts.get(1)).toString());
        if (prefix == null) return null;
        int prefixLength = prefix;
        Intrinsics.checkNotNullParameter(hostStr, "<this>");
        // An address containing ':' is IPv6 and allows a longer prefix
        int maxPrefix = StringsKt.indexOf(hostStr, ':', 0, false) >= 0 ? 128 : 32;
        if (prefixLength < 0 || prefixLength > maxPrefix) return null;
        try {
            return new Pair<>(InetAddress.getByName(hostStr), prefix);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * When a tile service instance exists, its tile is updated right away from vpnRunning. The
     * method then asks the system to start listening for the tile. A failure of that request is
     * only logged.
     */
    public static void refreshQsTile(Context context) {
        Context appContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(appContext, "getApplicationContext(...)");
        VupenQsTileService tileService = VupenQsTileService.instance;
        if (tileService != null) {
            Tile tile = tileService.getQsTile();
            if (tile != null) {
                tile.setState(VupenVpnService.vpnRunning ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
                tile.setLabel(appContext.getString(R.string.qs_tile_label));
                tile.setIcon(Icon.createWithResource(appContext, R.drawable.ic_vupen_status));
                tile.updateTile();
            }
        }
        try {
            TileService.requestListeningState(context, new ComponentName(context, VupenQsTileService.class));
        } catch (Exception exception) {
            Log.w("VupenQsTile", "requestListeningState failed", exception);
        }
    }

    /**
     * Does nothing when the source file is missing or unreadable. Otherwise it overwrites the
     * private snapshot copy and only then writes the preferences. A failed copy therefore never
     * sets has_snapshot, and the failure is only logged.
     */
    public static void saveSnapshot(Context context, String configPath, ArrayList bypassPackages, boolean includeOnly) {
        Intrinsics.checkNotNullParameter(configPath, "sourcePath");
        File configFile = new File(StringsKt.trim(configPath).toString());
        if (!configFile.isFile() || !configFile.canRead()) return;
        File destFile = FilesKt.resolve(context.getApplicationContext().getFilesDir(), "vupen_tunnel_last.json");
        try {
            FilesKt.copyTo(configFile, destFile, true, 8192);
            context.getApplicationContext().getSharedPreferences("vupen_qs_tile", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("has_snapshot", true)
                    .putBoolean("include_only", includeOnly)
                    .putStringSet("bypass_packages", CollectionsKt.toSet(bypassPackages))
                    .apply();
        } catch (Exception e) {
            Log.e("VupenQsTileStore", "saveFromStart failed", e);
        }
    }

    /**
     * The callback is registered before the service starts so the service can report back through
     * notifySmartConnectDone. If starting throws, the running flag is cleared and any callback is
     * told false.
     */
    public static void startSmartConnect(Context context, String title, ResultMapper keepaliveTask) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (keepaliveTask != null) {
            VupenSmartConnectService.connectionMonitor = keepaliveTask;
        }
        Intent intent = new Intent(context, VupenSmartConnectService.class);
        intent.setAction("com.example.vupen_vpn.SMART_CONNECT_START");
        intent.putExtra("title", title);
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                ContextCompat.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception exception) {
            VupenSmartConnectService.running = false;
            if (keepaliveTask != null) {
                notifySmartConnectDone(false);
            }
        }
    }

    // Logging is a no-op in this build
    public static final void log(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
    }
}
