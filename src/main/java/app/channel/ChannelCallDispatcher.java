/*
 * Routes calls from the Flutter side to native Android work. Each instance serves one of three
 * method sets, chosen by `mode`: network probes and HTTP requests (0), tunnel control, diagnostics
 * and settings (1), or package-install helpers (any other value). Slow work is handed to the
 * activity's `executor` or `asyncExecutor`, or to a new thread, together with the `Result` cast to
 * `ChannelResult`, so the answer arrives later. Quick queries answer inline. Tunnel state is read
 * from and written to static fields on `VupenVpnService`, `TunnelState`, `TunnelHelper`,
 * `NotificationState` and `ServiceController`.
 */
package app.channel;

import reply.ChannelResult;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import androidx.core.content.ContextCompat;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import channel.NotificationState;
import channel.TunnelState;

import com.example.vupen_vpn.MainActivity;
import com.example.vupen_vpn.VupenSmartConnectService;
import com.example.vupen_vpn.VupenVpnService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import libv2ray.Libv2ray;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless apart from its two final fields, so one instance can serve every call on its method
 * set. The asynchronous branches require the incoming `Result` to also be a `ChannelResult`, or
 * the cast throws.
 */
public final class ChannelCallDispatcher implements MethodCallHandler {
    /**
     * Chooses the method set in onMethodCall: 0 for probes, 1 for handleCall, and any other value
     * for installs.
     */
    public final int mode;
    /**
     * Supplies the executors, context, package manager and shared pending state (pendingConsent,
     * pendingFutures) that the branches use.
     */
    public final MainActivity activity;

    public ChannelCallDispatcher(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onMethodCall(MethodCall call, Result result) throws JSONException {
        // The method name is matched separately inside each mode, so a name from one set sent to a
        // dispatcher in another mode falls through to notImplemented.
        switch (this.mode) {
            case 0:
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(call, "call");
                String str = call.method;
                // The switch on the String hash only narrows the choice; the equals check inside
                // each case confirms the name, and a hash match whose name differs breaks out to
                // notImplemented.
                switch (str == null ? -1 : str.hashCode()) {
                    case -1866002285:
                        if (str.equals("curlMaskHttps")) {
                            String str2 = (String) call.argument("maskHost");
                            // Missing arguments become empty strings rather than null, so the task
                            // always receives non-null host values.
                            String str3 = str2 != null ? StringsKt.trim(str2).toString() : null;
                            if (str3 == null) {
                                str3 = "";
                            }
                            String str4 = (String) call.argument("nodeIp");
                            String nodeIp = str4 != null ? StringsKt.trim(str4).toString() : null;
                            if (nodeIp == null) {
                                nodeIp = "";
                            }
                            Integer num = (Integer) call.argument("timeoutMs");
                            // A timeout defaults to 5000 ms and is clamped to 500..30000; for
                            // example, 100 becomes 500 and 60000 becomes 30000.
                            activity.executor.execute(new MaskHttpsTask(activity, str3, nodeIp, RangesKt.coerceIn(num != null ? num.intValue() : 5000, 500, 30000), (ChannelResult) result));
                            return;
                        }
                        break;
                    case -1192505793:
                        if (str.equals("getUplinkKind")) {
                            // Classifies the current uplink as "cellular", "wifi" or "other" and
                            // answers inline.
                            Object systemService = activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                            ConnectivityManager connectivityManager = systemService instanceof ConnectivityManager ? (ConnectivityManager) systemService : null;
                            String str5 = "other";
                            if (connectivityManager != null) {
                                Network activeNetwork = connectivityManager.getActiveNetwork();
                                if (activeNetwork == null) {
                                    // With no active network, the activity's own lookup is tried,
                                    // so a lookup still has a network to inspect when no default
                                    // network is reported.
                                    activeNetwork = activity.findUnderlyingNetwork();
                                }
                                if (activeNetwork != null) {
                                    NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                                    if (networkCapabilities != null) {
                                        // A network that reports both cellular and wifi counts as
                                        // wifi. Anything else, including ethernet, a missing
                                        // manager, network or capabilities, stays "other".
                                        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                            str5 = "cellular";
                                        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                            str5 = "wifi";
                                        }
                                    }
                                }
                            }
                            result.success(str5);
                            return;
                        }
                        break;
                    case -133197496:
                        if (str.equals("httpPost")) {
                            String str6 = (String) call.argument("url");
                            String url = str6 != null ? StringsKt.trim(str6).toString() : null;
                            if (url == null) {
                                url = "";
                            }
                            String str7 = (String) call.argument("body");
                            if (str7 == null) {
                                str7 = "";
                            }
                            // Missing headers become an empty map, so the task never sees a null
                            // header map.
                            Map map = (Map) call.argument("headers");
                            if (map == null) {
                                map = MapsKt.emptyMap();
                            }
                            Boolean bool = (Boolean) call.argument("bypassTunnel");
                            boolean booleanValue = bool != null ? bool.booleanValue() : false;
                            Integer num2 = (Integer) call.argument("firstByteTimeoutMs");
                            // The first-byte timeout defaults to 5000 ms and is clamped to
                            // 500..120000; it then becomes the lower bound of the total timeout.
                            int clamp = RangesKt.coerceIn(num2 != null ? num2.intValue() : 5000, 500, 120000);
                            Integer num3 = (Integer) call.argument("totalTimeoutMs");
                            // The total timeout is clamped to [first-byte, 180000], so it can
                            // never be shorter than the first-byte wait: with first-byte 60000 and
                            // total 30000, the total becomes 60000. Because 120000 < 180000, the
                            // range is never inverted.
                            activity.executor.execute(new HttpPostTask(activity, url, str7, map, booleanValue, clamp, RangesKt.coerceIn(num3 != null ? num3.intValue() : 30000, clamp, 180000), (ChannelResult) result));
                            return;
                        }
                        break;
                    case 372171209:
                        if (str.equals("tcpConnect")) {
                            String str8 = (String) call.argument("host");
                            String host = str8 != null ? StringsKt.trim(str8).toString() : null;
                            if (host == null) {
                                host = "";
                            }
                            Integer num4 = (Integer) call.argument("port");
                            // A missing port becomes 0 and is passed on without a range check
                            // here.
                            int port = num4 != null ? num4.intValue() : 0;
                            Integer num5 = (Integer) call.argument("timeoutMs");
                            // Connection probe timeout: defaults to 5000 ms and is clamped to
                            // 500..30000, the same as curlMaskHttps.
                            activity.executor.execute(new HostProbeTask(activity, host, port, RangesKt.coerceIn(num5 != null ? num5.intValue() : 5000, 500, 30000), (ChannelResult) result));
                            return;
                        }
                        break;
                    case 1242620334:
                        if (str.equals("httpGet")) {
                            String str9 = (String) call.argument("url");
                            String url2 = str9 != null ? StringsKt.trim(str9).toString() : null;
                            if (url2 == null) {
                                url2 = "";
                            }
                            Map map2 = (Map) call.argument("headers");
                            if (map2 == null) {
                                map2 = MapsKt.emptyMap();
                            }
                            Boolean bool2 = (Boolean) call.argument("bypassTunnel");
                            boolean booleanValue2 = bool2 != null ? bool2.booleanValue() : false;
                            // Unlike httpPost, GET can also be routed through a loopback SOCKS
                            // path; both flags default to false when absent.
                            Boolean bool3 = (Boolean) call.argument("viaLoopbackSocks");
                            boolean booleanValue3 = bool3 != null ? bool3.booleanValue() : false;
                            Integer num6 = (Integer) call.argument("firstByteTimeoutMs");
                            int clamp2 = RangesKt.coerceIn(num6 != null ? num6.intValue() : 5000, 500, 120000);
                            Integer num7 = (Integer) call.argument("totalTimeoutMs");
                            // Uses the same timeout rule as httpPost: the total defaults to 30000
                            // and is clamped between the first-byte value and 180000.
                            activity.executor.execute(new HttpGetTask(activity, url2, map2, booleanValue2, booleanValue3, clamp2, RangesKt.coerceIn(num7 != null ? num7.intValue() : 30000, clamp2, 180000), (ChannelResult) result));
                            return;
                        }
                        break;
                }
                result.notImplemented();
                return;
            case 1:
                handleCall(call, result);
                return;
            default:
                Intrinsics.checkNotNullParameter(call, "call");
                String str10 = call.method;
                switch (str10 != null ? str10.hashCode() : -1) {
                    case 553440171:
                        if (str10.equals("canInstall")) {
                            // canRequestPackageInstalls exists only from API 26. Older systems
                            // have no per-app install permission to query, so they answer true.
                            if (Build.VERSION.SDK_INT >= 26) {
                                result.success(Boolean.valueOf(this.activity.getPackageManager().canRequestPackageInstalls()));
                                return;
                            } else {
                                result.success(Boolean.TRUE);
                                return;
                            }
                        }
                        break;
                    case 1927968995:
                        if (str10.equals("openInstallPermissionSettings")) {
                            if (Build.VERSION.SDK_INT >= 26) {
                                // Opens the system screen where the user grants this package
                                // permission to install unknown apps. The new-task flag lets the
                                // activity start from a non-activity context path.
                                Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + this.activity.getPackageName()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                this.activity.startActivity(intent);
                            }
                            // Answers null whether or not a screen was opened. Below API 26 this
                            // call does nothing.
                            result.success(null);
                            return;
                        }
                        break;
                    case 1957569947:
                        if (str10.equals("install")) {
                            String str11 = (String) call.argument("path");
                            String path = str11 != null ? StringsKt.trim(str11).toString() : null;
                            if (path == null) {
                                path = "";
                            }
                            // A blank or missing path is rejected before any file access; a path
                            // that is not a regular file returns not_found.
                            if (path.length() == 0) {
                                result.error("bad_args", "path required", null);
                                return;
                            }
                            File file = new File(path);
                            if (!file.isFile()) {
                                result.error("not_found", "APK not found", null);
                                return;
                            }
                            // Lacking install permission is reported as success(false), not as an
                            // error, so the caller can tell "not allowed" apart from "bad file".
                            if (Build.VERSION.SDK_INT >= 26 && !this.activity.getPackageManager().canRequestPackageInstalls()) {
                                result.success(Boolean.FALSE);
                                return;
                            }
                            Context applicationContext = this.activity.getApplicationContext();
                            // The install task runs on its own thread and is given a Handler on
                            // the main looper, so it has a way to reach the main thread when it
                            // finishes.
                            Handler handler = new Handler(Looper.getMainLooper());
                            new Thread(new ProbeTask(applicationContext, file, handler, (ChannelResult) result, 2)).start();
                            return;
                        }
                        break;
                }
                result.notImplemented();
                return;
        }
    }

    /**
     * Handles mode 1, the tunnel control set. It uses a plain string switch, so a null method name
     * must be answered before the switch, which would otherwise throw.
     */
    private void handleCall(MethodCall call, Result result) throws JSONException {
        Intrinsics.checkNotNullParameter(call, "call");
        String method = call.method;
        if (method == null) {
            result.notImplemented();
            return;
        }
        switch (method) {
            case "start":
                try {
                    String str = (String) call.argument("configPath");
                    String trim = str != null ? StringsKt.trim(str).toString() : null;
                    // Blank or missing configPath fails with bad_args. An unreadable or missing
                    // file fails with bad_config before any state is saved or any service is
                    // started.
                    if (trim == null || trim.length() == 0) {
                        result.error("bad_args", "Нужен configPath к файлу конфигурации", null);
                        return;
                    }
                    File file = new File(trim);
                    if (!file.isFile() || !file.canRead()) {
                        result.error("bad_config", "Файл конфигурации не найден или недоступен: ".concat(trim), null);
                        return;
                    }
                    Object obj = call.argument("bypassPackages");
                    ArrayList arrayList = new ArrayList();
                    // Keeps only the non-blank String entries of bypassPackages, trimmed; other
                    // element types and a non-list value are ignored. For example, [" a ", "", 5]
                    // yields ["a"].
                    if (obj instanceof List) {
                        for (Object obj2 : (List) obj) {
                            String str2 = obj2 instanceof String ? (String) obj2 : null;
                            String text;
                            if (str2 != null && (text = StringsKt.trim(str2).toString()).length() > 0) {
                                arrayList.add(text);
                            }
                        }
                    }
                    String str3 = (String) call.argument("vpnAppFilterMode");
                    str3 = str3 != null ? StringsKt.trim(str3).toString() : "exclude";
                    // Only the exact text "include_only" (after trimming) selects include-only
                    // filtering. Anything else, including a missing value (which becomes
                    // "exclude") or "Include_Only", means exclude mode.
                    final boolean areEqual = str3.equals("include_only");
                    ServiceController.log("start: config ok path=" + file.getAbsolutePath() + " bypass=" + arrayList.size() + " mode=" + str3);
                    Context applicationContext = this.activity.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                    // The snapshot of path, bypass list and filter mode is saved before the
                    // service intent is sent.
                    ServiceController.saveSnapshot(applicationContext, trim, arrayList, areEqual);
                    Intent intent = new Intent(this.activity, (Class<?>) VupenVpnService.class);
                    intent.setAction("vupen.action.START_VPN");
                    intent.putExtra("extra_tunnel_config_path", trim);
                    intent.putExtra("extra_app_filter_include_only", areEqual);
                    if (!arrayList.isEmpty()) {
                        // The bypass extra is attached only when the list has entries, so an empty
                        // list reaches the service as an absent extra.
                        intent.putStringArrayListExtra("extra_bypass_packages", arrayList);
                    }
                    if (Build.VERSION.SDK_INT >= 26) {
                        // From API 26 the service must be started as a foreground service; before
                        // that, a plain startService is used.
                        ContextCompat.startForegroundService(this.activity, intent);
                    } else {
                        this.activity.startService(intent);
                    }
                    // True means the start intent was delivered, not that the tunnel is up;
                    // callers can poll status for that.
                    result.success(Boolean.TRUE);
                    return;
                } catch (Exception e) {
                    Log.e("VupenMainActivity", "startForegroundService failed", e);
                    String message = e.getMessage();
                    result.error("start_failed", message != null ? message : "Не удалось запустить VPN-сервис", null);
                    return;
                }
            case "stop":
                try {
                    Intent intent2 = new Intent(this.activity, (Class<?>) VupenVpnService.class);
                    intent2.setAction("vupen.action.STOP_VPN");
                    // Stopping is requested with a STOP action through startService, not
                    // stopService, so the service handles its own shutdown.
                    this.activity.startService(intent2);
                    result.success(Boolean.TRUE);
                    return;
                } catch (Exception e2) {
                    Log.e("VupenMainActivity", "stop service failed", e2);
                    String message2 = e2.getMessage();
                    result.error("stop_failed", message2 != null ? message2 : "stop failed", null);
                    return;
                }
            case "status":
                // Reads the service's static running flag; no service instance is needed.
                result.success(Boolean.valueOf(VupenVpnService.vpnRunning));
                return;
            case "pStatus":
                String str4 = (String) call.argument("probeUrl");
                String probeUrl = str4 != null ? StringsKt.trim(str4).toString() : "";
                Integer num = (Integer) call.argument("timeoutSec");
                // The timeout is given in seconds: it defaults to 4 and is clamped to 1..30, so 0
                // becomes 1 and 90 becomes 30.
                int clamp = RangesKt.coerceIn(num != null ? num.intValue() : 4, 1, 30);
                if (probeUrl.length() == 0) {
                    // A blank probe URL is replaced by a built-in connectivity-check URL.
                    probeUrl = "http://connectivitycheck.gstatic.com/generate_204";
                }
                // Shares its argument handling with tunnelHeadProbe; the two differ only in the
                // last DispatchTask argument (1 here, 0 there).
                this.activity.executor.execute(new DispatchTask(this.activity, probeUrl, clamp, (ChannelResult) result, 1));
                return;
            case "getVersionInfo":
                String xrayCoreVersion = "n/a";
                try {
                    // If the core library throws, the core version stays "n/a" and the rest of the
                    // map is still built.
                    xrayCoreVersion = Libv2ray.checkVersionX();
                } catch (Exception unused) {
                }
                try {
                    PackageInfo packageInfo = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0);
                    String str6 = packageInfo.versionName;
                    int sdkInt = Build.VERSION.SDK_INT;
                    // getLongVersionCode exists from API 28; earlier systems use the int
                    // versionCode, widened to long.
                    long longVersionCode = sdkInt >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
                    Pair[] pairArr = new Pair[5];
                    pairArr[0] = new Pair("xrayCoreVersion", xrayCoreVersion);
                    // Joins the version name and code, for example "1.2.3" and 45 become "1.2.3
                    // (45)".
                    pairArr[1] = new Pair("appVersion", str6 + " (" + longVersionCode + ")");
                    pairArr[2] = new Pair("androidVersion", Build.VERSION.RELEASE);
                    pairArr[3] = new Pair("androidSdk", String.valueOf(sdkInt));
                    pairArr[4] = new Pair("deviceModel", Build.MANUFACTURER + " " + Build.MODEL);
                    result.success(MapsKt.mapOf(pairArr));
                    return;
                } catch (Exception e3) {
                    String message3 = e3.getMessage();
                    // Only a failure of the package lookup or of building the map ends here; the
                    // core-version failure was already absorbed above.
                    result.error("version_error", message3, null);
                    return;
                }
            case "getTunnelTrafficTotals":
                // The pair holds uplink then downlink byte totals as Numbers, returned as a
                // two-key map of longs.
                Pair trafficStats = TunnelState.instance.getTrafficStats();
                long uplink = ((Number) trafficStats.getFirst()).longValue();
                long downlink = ((Number) trafficStats.getSecond()).longValue();
                result.success(MapsKt.mapOf(new Pair("uplink", Long.valueOf(uplink)), new Pair("downlink", Long.valueOf(downlink))));
                return;
            case "prepare":
                Intent prepare = VpnService.prepare(this.activity);
                // A null intent from VpnService.prepare means VPN consent is already granted, so
                // the call succeeds at once.
                if (prepare == null) {
                    result.success(Boolean.TRUE);
                    return;
                }
                // Only one consent request may be outstanding; a second prepare while
                // pendingConsent is set fails with busy instead of replacing the first result.
                if (this.activity.pendingConsent != null) {
                    result.error("busy", "VPN prepare already in progress", null);
                    return;
                }
                // The result is parked on the activity before the consent screen launches. This
                // handler does not answer it on the success path.
                this.activity.pendingConsent = (ChannelResult) result;
                try {
                    this.activity.startActivityForResult(prepare, 1001, null);
                    return;
                } catch (Exception e4) {
                    // If the launch fails, the parked result is cleared so later prepare calls are
                    // not blocked by busy.
                    this.activity.pendingConsent = null;
                    result.error("launch_failed", e4.getMessage(), null);
                    return;
                }
            case "cancelOutboundDelayMeasures":
                for (CompletableFuture future : (CopyOnWriteArrayList<CompletableFuture<Long>>) this.activity.pendingFutures) {
                    // cancel(true) lets running measurement work be interrupted. The list is
                    // cleared afterwards, so a cancelled future is not visited again.
                    future.cancel(true);
                }
                this.activity.pendingFutures.clear();
                result.success(Boolean.TRUE);
                return;
            case "getTunnelResidentMb":
                Context applicationContext2 = this.activity.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext2, "getApplicationContext(...)");
                // Returns only the residentMb entry of the memory stats, as a String, or null when
                // that key is absent.
                result.success((String) TunnelHelper.getMemoryStats(applicationContext2).get("residentMb"));
                return;
            case "forceGC":
                try {
                    Libv2ray.forceGC();
                    result.success(null);
                    return;
                } catch (Exception e5) {
                    String message5 = e5.getMessage();
                    result.error("forceGC", message5, null);
                    return;
                }
            case "goMemoryDiag":
                Object goMemoryDiag = null;
                try {
                    goMemoryDiag = Libv2ray.goMemoryDiag();
                } catch (Throwable th) {
                }
                result.success(goMemoryDiag);
                return;
            case "tunnelHeadProbe":
                String str7 = (String) call.argument("probeUrl");
                String probeUrl2 = str7 != null ? StringsKt.trim(str7).toString() : "";
                Integer num2 = (Integer) call.argument("timeoutSec");
                int clamp2 = RangesKt.coerceIn(num2 != null ? num2.intValue() : 4, 1, 30);
                if (probeUrl2.length() == 0) {
                    probeUrl2 = "http://connectivitycheck.gstatic.com/generate_204";
                }
                this.activity.executor.execute(new DispatchTask(this.activity, probeUrl2, clamp2, (ChannelResult) result, 0));
                return;
            case "activeTunnelServerRaw":
                String trim2 = StringsKt.trim(VupenVpnService.activeServerRaw).toString();
                // Returns the trimmed server string only while the VPN runs and the string is
                // non-empty; otherwise it returns null.
                result.success(VupenVpnService.vpnRunning && trim2.length() > 0 ? trim2 : null);
                return;
            case "activeNetworkIsVpn":
                // Unlike getUplinkKind, there is no fallback when no active network exists; every
                // missing lookup yields false.
                Object systemService2 = this.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                ConnectivityManager connectivityManager = systemService2 instanceof ConnectivityManager ? (ConnectivityManager) systemService2 : null;
                boolean z = false;
                if (connectivityManager != null) {
                    Network activeNetwork = connectivityManager.getActiveNetwork();
                    if (activeNetwork != null) {
                        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                        if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                            z = true;
                        }
                    }
                }
                result.success(Boolean.valueOf(z));
                return;
            case "isAndroidTv":
                // Delegates the television check to the activity and answers inline.
                result.success(Boolean.valueOf(this.activity.isTelevision()));
                return;
            case "reloadCore":
                String str8 = (String) call.argument("configPath");
                String configPath = str8 != null ? StringsKt.trim(str8).toString() : null;
                // A blank path answers false without touching the service.
                if (configPath == null || configPath.length() == 0) {
                    result.success(Boolean.FALSE);
                    return;
                }
                VupenVpnService vupenVpnService = VupenVpnService.activeService;
                boolean z2 = false;
                if (vupenVpnService != null) {
                    // Holds the service's monitor for the whole reload, so the tun descriptor and
                    // config fields read and replaced here are seen together while it is held.
                    synchronized (vupenVpnService) {
                        ParcelFileDescriptor parcelFileDescriptor = vupenVpnService.tunInterface;
                        if (parcelFileDescriptor != null) {
                            int fd = parcelFileDescriptor.getFd();
                            // A reload needs both a tun interface and the running flag; otherwise
                            // result stays false and nothing is restarted.
                            if (VupenVpnService.vpnRunning) {
                                // The bundle's server replaces the running one; a rollback puts it back.
                                String oldServerRaw = vupenVpnService.getServerRaw();
                                String oldServerLabel = vupenVpnService.getServerLabel();
                                String oldActiveServerRaw = VupenVpnService.activeServerRaw;
                                String readXrayJsonFromBundle = vupenVpnService.readXrayJsonFromBundle(configPath);
                                // A null bundle read leaves the running core untouched and reports
                                // false.
                                if (readXrayJsonFromBundle != null) {
                                    // Remembers the running config JSON before the restart, so it
                                    // can be restored if the new one fails.
                                    String str9 = VupenVpnService.activeConfigJson;
                                    try {
                                        // Restarts the core on the same tun descriptor, so the VPN
                                        // interface itself is kept across the reload.
                                        TunnelState.instance.restart(vupenVpnService, readXrayJsonFromBundle, fd);
                                        VupenVpnService.activeConfigJson = readXrayJsonFromBundle;
                                        // Resets the stored traffic counter to -1 after a
                                        // successful swap.
                                        ServiceController.lastTrafficBytes = -1L;
                                        Log.i("VupenVpnService", "core reload ok bytes=" + readXrayJsonFromBundle.length());
                                        z2 = true;
                                    } catch (Exception e6) {
                                        Log.e("VupenVpnService", "core reload failed", e6);
                                        // Fall back to the previous config; stop the tunnel if that is not possible.
                                        if (str9.length() > 0) {
                                            try {
                                                TunnelState.instance.restart(vupenVpnService, str9, fd);
                                                vupenVpnService.setServerRaw(oldServerRaw);
                                                vupenVpnService.setServerLabel(oldServerLabel);
                                                VupenVpnService.activeServerRaw = oldActiveServerRaw;
                                                Log.i("VupenVpnService", "core reload rolled back to previous config");
                                            } catch (Exception e7) {
                                                Log.e("VupenVpnService", "core reload rollback failed", e7);
                                                vupenVpnService.stopVpn();
                                            }
                                        } else {
                                            vupenVpnService.stopVpn();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The outcome is logged and returned as a Boolean in every path that reaches here.
                ServiceController.log("reloadCore: result=" + z2);
                result.success(Boolean.valueOf(z2));
                return;
            case "tspuRawProbe":
                String str10 = (String) call.argument("request");
                if (str10 == null) {
                    str10 = "";
                }
                // Raw probes run on asyncExecutor rather than executor; a missing request becomes
                // an empty string.
                this.activity.asyncExecutor.execute(new StringResultTask(str10, (ChannelResult) result));
                return;
            case "listLauncherApps":
                Context applicationContext12 = this.activity.getApplicationContext();
                // Only an argument that is exactly Boolean.TRUE shows system apps; a missing value
                // or any other value hides them.
                boolean showSystemApps = Intrinsics.areEqual(call.argument("showSystemApps"), Boolean.TRUE);
                this.activity.executor.execute(new LauncherAppsTask(applicationContext12, this.activity, showSystemApps, (ChannelResult) result));
                return;
            case "measureOutboundDelay":
                String str11 = (String) call.argument("serverRaw");
                String trim3 = str11 != null ? StringsKt.trim(str11).toString() : null;
                // serverRaw is the only required argument; the other options are trimmed, and
                // blank ones become null.
                if (trim3 == null || trim3.length() == 0) {
                    result.error("bad_args", "Нужен serverRaw", null);
                    return;
                }
                String str12 = (String) call.argument("probeUrl");
                String trim4 = str12 != null ? StringsKt.trim(str12).toString() : null;
                if (trim4 == null) {
                    // A missing probe URL is passed on as an empty string, not null, unlike the
                    // optional JSON arguments.
                    trim4 = "";
                }
                String str13 = (String) call.argument("routingJson");
                String trim5 = str13 != null ? StringsKt.trim(str13).toString() : null;
                if (!(trim5 != null && trim5.length() > 0)) {
                    trim5 = null;
                }
                String str14 = (String) call.argument("dnsJson");
                String trim6 = str14 != null ? StringsKt.trim(str14).toString() : null;
                if (!(trim6 != null && trim6.length() > 0)) {
                    trim6 = null;
                }
                String str15 = (String) call.argument("profileContextJson");
                String trim7 = str15 != null ? StringsKt.trim(str15).toString() : null;
                if (trim7 == null || trim7.length() <= 0) {
                    trim7 = null;
                }
                Integer num3 = (Integer) call.argument("timeoutSeconds");
                // The measurement timeout is in seconds: it defaults to 5 and is clamped to 5..10,
                // so 3 becomes 5 and 20 becomes 10.
                this.activity.executor.execute(new V2rayConnectTask(call, trim3, trim5, trim6, trim7, this.activity, trim4, RangesKt.coerceIn(num3 != null ? num3.intValue() : 5, 5, 10), (ChannelResult) result));
                return;
            case "isSmartConnectKeepaliveRunning":
                // Reads the keepalive service's static running flag.
                result.success(Boolean.valueOf(VupenSmartConnectService.running));
                return;
            case "startSmartConnectKeepalive":
                String str16 = (String) call.argument("title");
                String trim8 = str16 != null ? StringsKt.trim(str16).toString() : null;
                String title = trim8 != null ? trim8 : "";
                // The callback delivers the result once the service has started.
                ServiceController.startSmartConnect(this.activity, title, new ResultMapper(0, (ChannelResult) result));
                return;
            case "updateSmartConnectKeepalive":
                String str24 = (String) call.argument("title");
                String trim10 = str24 != null ? StringsKt.trim(str24).toString() : null;
                String title2 = trim10 != null ? trim10 : "";
                // Unlike start, update passes no callback and answers true at once, regardless of
                // when the service applies the new title.
                Intrinsics.checkNotNullParameter(this.activity, "context");
                ServiceController.startSmartConnect(this.activity, title2, null);
                result.success(Boolean.TRUE);
                return;
            case "stopSmartConnectKeepalive":
                Intrinsics.checkNotNullParameter(this.activity, "context");
                // The running flag is cleared before the stop intent is sent, so a status check
                // made right after this call already reads false.
                VupenSmartConnectService.running = false;
                Intent intent3 = new Intent(this.activity, (Class<?>) VupenSmartConnectService.class);
                intent3.setAction("com.example.vupen_vpn.SMART_CONNECT_STOP");
                this.activity.startService(intent3);
                result.success(Boolean.TRUE);
                return;
            case "setNotificationExitIp":
                this.activity.getApplicationContext();
                String text2 = (String) call.argument("ip");
                text2 = text2 == null ? "" : text2.trim();
                // Acts only when the trimmed IP differs from the stored one; a repeated value
                // leaves the notification alone.
                if (!text2.equals(NotificationState.exitIp)) {
                    NotificationState.exitIp = text2;
                    Service service = NotificationState.service;
                    // The notification is rebuilt from the stored status fields only when a
                    // service is attached and marked active. Any failure while doing so is
                    // swallowed.
                    if (service != null && NotificationState.active) {
                        try {
                            NotificationManager notificationManager = (NotificationManager) service.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                            if (notificationManager != null) {
                                notificationManager.notify(10042, NotificationState.buildForService(service, NotificationState.statusText, NotificationState.location, NotificationState.serverConfig, NotificationState.sessionStart));
                            }
                        } catch (Throwable unused2) {
                        }
                    }
                }
                // Always answers null, whether or not the notification changed.
                result.success(null);
                return;
            case "getTunnelMemoryStats":
                Context applicationContext4 = this.activity.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext4, "getApplicationContext(...)");
                Map memoryStats = TunnelHelper.getMemoryStats(applicationContext4);
                // An empty stats map is reported as null, so callers only need to test for null.
                if (!memoryStats.isEmpty()) {
                    result.success(memoryStats);
                    return;
                } else {
                    result.success(null);
                    return;
                }
            case "setRuntimeEnv":
                Integer num4 = (Integer) call.argument("goMemLimitMb");
                // All three runtime values default to 30 when absent and are clamped before being
                // stored: memory limit to 28..60, GC percent to 10..100, ticker seconds to 5..120.
                int intValue = num4 != null ? num4.intValue() : 30;
                Integer num5 = (Integer) call.argument("goGcPercent");
                int intValue2 = num5 != null ? num5.intValue() : 30;
                Integer num6 = (Integer) call.argument("goGcTickerSec");
                int intValue3 = num6 != null ? num6.intValue() : 30;
                Integer num7 = (Integer) call.argument("memoryProtectionMarginPercent");
                Context applicationContext5 = this.activity.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext5, "getApplicationContext(...)");
                int clamp3 = RangesKt.coerceIn(intValue, 28, 60);
                int clamp4 = RangesKt.coerceIn(intValue2, 10, 100);
                int clamp5 = RangesKt.coerceIn(intValue3, 5, 120);
                File configFile = TunnelHelper.configFile(applicationContext5, "vupen_tunnel_advanced.json");
                JSONObject jSONObject;
                // The existing file is read first so keys this call does not set survive. An
                // unreadable or malformed file is replaced by an empty object.
                if (configFile.isFile()) {
                    try {
                        jSONObject = new JSONObject(FilesKt.readText(configFile, Charsets.UTF_8));
                    } catch (Exception e9) {
                        jSONObject = new JSONObject();
                    }
                } else {
                    jSONObject = new JSONObject();
                }
                jSONObject.put("goMemLimitMb", clamp3);
                jSONObject.put("goGcPercent", clamp4);
                jSONObject.put("goGcTickerSec", clamp5);
                // The protection margin is written only when given, clamped to 0..15; if it is
                // omitted, any stored value is kept.
                if (num7 != null) {
                    jSONObject.put("memoryProtectionMarginPercent", RangesKt.coerceIn(num7.intValue(), 0, 15));
                }
                String jSONObject2 = jSONObject.toString();
                Intrinsics.checkNotNullExpressionValue(jSONObject2, "toString(...)");
                // Neither the JSON building nor the write is in a try block, so a failure leaves
                // this branch before result.success is called.
                FilesKt.writeText(configFile, jSONObject2, Charsets.UTF_8);
                result.success(null);
                return;
            case "applyLiveGoMemLimitMb":
                Integer num8 = (Integer) call.argument("goMemLimitMb");
                // The live limit defaults to 30 but, unlike setRuntimeEnv, is not clamped here.
                int intValue4 = num8 != null ? num8.intValue() : 30;
                Context applicationContext6 = this.activity.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext6, "getApplicationContext(...)");
                result.success(TunnelHelper.applyGoMemLimit(applicationContext6, intValue4));
                return;
            case "readTunnelExcludeConfig":
                Context applicationContext7 = this.activity.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext7, "getApplicationContext(...)");
                File filesDir = applicationContext7.getApplicationContext().getFilesDir();
                Intrinsics.checkNotNullExpressionValue(filesDir, "getFilesDir(...)");
                File file2 = FilesKt.resolve(filesDir, "vupen_tunnel_exclude.json");
                String str17 = null;
                // Answers null when the file is missing, unreadable or blank; otherwise it returns
                // the text unchanged.
                if (file2.isFile()) {
                    try {
                        String content = FilesKt.readText(file2, Charsets.UTF_8);
                        if (!StringsKt.isBlank(content)) {
                            str17 = content;
                        }
                    } catch (Exception e10) {
                    }
                }
                result.success(str17);
                return;
            case "writeTunnelExcludeConfig":
                String str18 = (String) call.argument("json");
                if (str18 == null) {
                    str18 = "";
                }
                // An empty json argument is ignored and leaves the file as it is. Non-empty text
                // is written without parsing.
                if (str18.length() > 0) {
                    Context applicationContext8 = this.activity.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext8, "getApplicationContext(...)");
                    File filesDir2 = applicationContext8.getApplicationContext().getFilesDir();
                    Intrinsics.checkNotNullExpressionValue(filesDir2, "getFilesDir(...)");
                    File file3 = FilesKt.resolve(filesDir2, "vupen_tunnel_exclude.json");
                    FilesKt.writeText(file3, str18, Charsets.UTF_8);
                }
                result.success(null);
                return;
            case "readTunnelPowerState":
                // Always answers null.
                result.success(null);
                return;
            case "androidVpnConnectedDateMs":
                Context applicationContext9 = this.activity.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext9, "getApplicationContext(...)");
                result.success(TunnelHelper.getVpnConnectedDateMs(applicationContext9));
                return;
            case "peekStartupError":
                String startupError;
                // Peeking reads the error under the same lock as clearStartupError, without
                // clearing it.
                synchronized (TunnelHelper.Companion) {
                    startupError = TunnelHelper.startupError;
                }
                result.success(startupError);
                return;
            case "consumeStartupError":
                result.success(TunnelHelper.consumeStartupError());
                return;
            case "clearStartupError":
                synchronized (TunnelHelper.Companion) {
                    TunnelHelper.startupError = null;
                }
                result.success(null);
                return;
            case "consumeTunnelExternalStopPending":
                Context applicationContext10 = this.activity.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext10, "getApplicationContext(...)");
                // The boolean from consumeSupersededPending is mapped to the string "superseded"
                // when true and to null when false.
                result.success(TunnelHelper.consumeSupersededPending(applicationContext10) ? "superseded" : null);
                return;
            case "consumeTunnelSupersededPending":
                Context applicationContext11 = this.activity.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext11, "getApplicationContext(...)");
                result.success(TunnelHelper.consumeSupersededPending(applicationContext11));
                return;
            case "debugHeapProfile":
                String str19 = (String) call.argument("path");
                String heapPath = str19 != null ? StringsKt.trim(str19).toString() : null;
                if (heapPath == null) {
                    heapPath = "";
                }
                // A heap profile needs a non-blank path; the long returned by the write is passed
                // back as the result.
                if (heapPath.length() == 0) {
                    result.error("debugHeapProfile", "path required", null);
                    return;
                }
                try {
                    result.success(Long.valueOf(Libv2ray.writeHeapProfile(heapPath)));
                    return;
                } catch (Exception e8) {
                    String message6 = e8.getMessage();
                    result.error("debugHeapProfile", message6, null);
                    return;
                }
            case "tspuConfigProbe":
                String str20 = (String) call.argument("xrayConfig");
                String trim9 = str20 != null ? StringsKt.trim(str20).toString() : null;
                if (trim9 == null) {
                    trim9 = "";
                }
                String str21 = (String) call.argument("request");
                // The request text is passed on untrimmed, unlike xrayConfig. Only a blank
                // xrayConfig is rejected.
                String str22 = str21 != null ? str21 : "";
                if (trim9.length() == 0) {
                    result.error("bad_args", "Нужен xrayConfig", null);
                    return;
                } else {
                    // The config probe runs on asyncExecutor and uses the activity as its context,
                    // with task mode 1.
                    this.activity.asyncExecutor.execute(new ProbeTask(this.activity, trim9, str22, (ChannelResult) result, 1));
                    return;
                }
            default:
                // Unknown method names in this set are answered with notImplemented, so the caller
                // is never left waiting.
                result.notImplemented();
                return;
        }
    }
}
