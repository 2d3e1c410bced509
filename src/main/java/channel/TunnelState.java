/*
 * Runs one native proxy core for the VPN service and keeps its geo rule data and traffic totals.
 * initialize prepares the geodata files under files/xray and sets up the core environment once.
 * startCore then builds a controller that runs a config on a tunnel file descriptor. stopCore and
 * restart tear it down and carry the traffic totals across. The core, the counters, the tag list,
 * the init flag and the last config key are static state. The synchronized instance methods change
 * that state, and the static helpers read and update it without a lock.
 */
package channel;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import app.channel.TunnelHelper;

import com.example.vupen_vpn.VupenVpnService;

import go.Seq;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import libv2ray.CoreController;
import libv2ray.Libv2ray;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.util.regex.Pattern;

public final class TunnelState {

    /**
     * Single shared instance; all its synchronized methods lock on this object.
     */
    public static final TunnelState instance = new TunnelState();

    /**
     * Set by startCore before the loop starts, so stopCore can reach a half-started core; cleared
     * on failure or stop.
     */
    public static volatile CoreController core;
    public static final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Key of the arguments from the last geodata preparation, compared by initialize to skip
     * redundant work.
     */
    public static String lastConfigKey = null;

    /**
     * Running byte totals built up by updateTraffic; startCore resets them to zero.
     */
    public static long uplinkTotal = 0;
    public static long downlinkTotal = 0;
    /**
     * Holds the List<String> from parseOutboundTags; updateTraffic casts it back, so only a string
     * list may be stored here.
     */
    public static Object outboundTags = CollectionsKt.emptyList();


    public static void updateTraffic(CoreController c) {
        // A stopped controller adds nothing, so the totals stay unchanged.
        if (!c.getIsRunning()) return;
        for (String tag : (List<String>) outboundTags) {
            try {
                // Each tag's uplink and downlink counts are added; a tag whose query throws is
                // skipped without stopping the loop.
                uplinkTotal += c.queryStats(tag, "uplink");
                downlinkTotal += c.queryStats(tag, "downlink");
            } catch (Exception ignored) {
            }
        }
    }

    public static final Pattern blockedPattern = Pattern.compile("geo(ip|site):", Pattern.CASE_INSENSITIVE);

    /**
     * True if any non-blank candidate contains a geoip: or geosite: prefix in any letter case. For
     * example, " GeoSite:cn " matches, but "geoip" without a colon does not. Null and blank
     * entries are ignored.
     */
    public static boolean anyMatchesBlocked(String... candidates) {
        for (String c : candidates) {
            if (c == null) continue;
            String s = StringsKt.trim(c).toString();
            if (s == null || s.length() <= 0) continue;
            if (blockedPattern.matcher(s).find()) return true;
        }
        return false;
    }

    public static void prepareGeodata(
            Context context,
            String geoipPath,
            String geositePath,
            boolean force,
            boolean acceptAnySize
    ) {
        File dir = FilesKt.resolve(context.getFilesDir(), "xray");
        dir.mkdirs();

        String geositeOverride = null;
        if (geositePath != null) {
            String s = StringsKt.trim(geositePath).toString();
            if (s != null && s.length() > 0) geositeOverride = s;
        }

        String geoipOverride = null;
        if (geoipPath != null) {
            String s = StringsKt.trim(geoipPath).toString();
            if (s != null && s.length() > 0) geoipOverride = s;
        }

        // With no override paths and no forced bundled copy, both files are deleted rather than
        // left stale.
        if (geositeOverride == null && geoipOverride == null && !force) {
            for (String name : (List<String>) CollectionsKt.listOf(new String[]{"geosite.dat", "geoip.dat"})) {
                new File(dir, name).delete();
            }
            return;
        }

        // The bundled asset is used only when forced and no override was given for that file.
        copyGeodataFile(
                context, dir, "geosite.dat", geositeOverride,
                force && geositeOverride == null, acceptAnySize
        );
        copyGeodataFile(
                context, dir, "geoip.dat", geoipOverride,
                force && geoipOverride == null, acceptAnySize
        );
    }

    public static void copyGeodataFile(
            Context context, File dir, String name,
            String overridePath, boolean fromAssets, boolean relaxedOverride
    ) {
        File out = new File(dir, name);

        String candidate = null;
        if (overridePath != null) {
            String s = StringsKt.trim(overridePath).toString();
            if (s != null && s.length() > 0) candidate = s;
        }
        String override = candidate;

        // An override wins when readable and large enough; success returns at once, while a failed
        // or skipped override falls through.
        if (override != null) {
            File src = new File(override);
            // Pre-sliced overrides may be small, otherwise tiny files are treated as invalid
            int minOverride = relaxedOverride ? 0 : 4000;
            // For example, a 3000-byte override is rejected unless relaxedOverride is set, which
            // lowers the minimum to 0.
            if (src.isFile() && src.canRead() && src.length() > minOverride) {
                try {
                    FileInputStream fis = new FileInputStream(src);
                    try {
                        FileOutputStream fos = new FileOutputStream(out);
                        try {
                            ByteStreamsKt.copyTo(fis, fos, 8192);
                        } catch (Throwable th) {
                            // closeFinally closes the stream while keeping the original throwable,
                            // so a copy error is not masked by a close error.
                            CloseableKt.closeFinally(fos, th);
                            throw th;
                        }
                        fos.close();
                    } catch (Throwable th2) {
                        CloseableKt.closeFinally(fis, th2);
                        throw th2;
                    }
                    fis.close();
                    return;
                } catch (Exception e) {
                    Log.w("VupenXray", "geo override copy failed " + name + " (" + e.getMessage() + ")");
                }
            } else {
                Log.w("VupenXray", "geo override skipped " + name + ": " + src.length()
                        + " b, min " + minOverride + ", preSliced=" + relaxedOverride);
            }
        }

        // As called from prepareGeodata, fromAssets is false whenever an override is given. A
        // failed or skipped override therefore ends in the delete at the bottom, never in a
        // partial file.
        if (fromAssets) {
            // An existing file over 4000 bytes is kept; only a missing or too-small file is
            // replaced from the bundled copy.
            if (!out.isFile() || out.length() <= 4000) {
                try {
                    InputStream ais = context.getAssets().open("xray/" + name);
                    try {
                        FileOutputStream fos2 = new FileOutputStream(out);
                        try {
                            ByteStreamsKt.copyTo(ais, fos2, 8192);
                        } catch (Throwable th3) {
                            CloseableKt.closeFinally(fos2, th3);
                            throw th3;
                        }
                        fos2.close();
                    } catch (Throwable th4) {
                        CloseableKt.closeFinally(ais, th4);
                        throw th4;
                    }
                    ais.close();
                    return;
                } catch (Exception e2) {
                    Log.e("VupenXray", "missing or invalid bundled geodata xray/" + name + " (" + e2.getMessage() + ")");
                    // A partly written copy is removed so hasGeodata cannot count it.
                    if (out.isFile()) out.delete();
                    return;
                }
            }
            return;
        }

        // When neither source applies, the file is removed so the core sees no geodata.
        if (out.isFile()) out.delete();
    }

    public static boolean hasGeodata(Context context) {
        File dir = FilesKt.resolve(context.getFilesDir(), "xray");
        for (String name : (List<String>) CollectionsKt.listOf(new String[]{"geosite.dat", "geoip.dat"})) {
            File f = new File(dir, name);
            // Both files must exist and be over 4000 bytes, the same threshold the asset copy
            // uses.
            if (!f.isFile() || f.length() <= 4000) return false;
        }
        return true;
    }

    public static void refreshGeodata(Context ctx, boolean isPro) {
        // Without overrides, isPro true copies the bundled files, and isPro false deletes both.
        // This also runs the one-time core setup if it has not run yet.
        instance.initialize(ctx, null, null, isPro, false);
    }

    public static void logGeodataStatus(VupenVpnService service) {
        File dir = FilesKt.resolve(service.getFilesDir(), "xray");
        for (String name : (List<String>) CollectionsKt.listOf(new String[]{"geosite.dat", "geoip.dat"})) {
            File f = new File(dir, name);
            if (f.isFile()) {
                Log.i("VupenXray", "geodata " + name + " size=" + f.length() + " bytes");
            } else {
                Log.i("VupenXray", "geodata " + name + " absent");
            }
        }
    }

    public synchronized void initialize(
            Context ctx,
            String geoipPath,
            String geositePath,
            boolean isPro,
            boolean preSliced
    ) {
        Context appCtx = ctx.getApplicationContext();
        String ipPart = geoipPath == null ? "" : geoipPath;
        String sitePart = geositePath == null ? "" : geositePath;
        // For example, null paths with isPro true and preSliced false give "||true|false".
        String configKey = ipPart + "|" + sitePart + "|" + isPro + "|" + preSliced;

        // Geodata is prepared again when the arguments change, or when bundled data is required but missing
        if (!initialized.get() || !configKey.equals(lastConfigKey)) {
            // isPro becomes the force flag and preSliced relaxes the override size minimum.
            prepareGeodata(appCtx, geoipPath, geositePath, isPro, preSliced);
            lastConfigKey = configKey;
        } else if (isPro && !hasGeodata(appCtx)) {
            prepareGeodata(appCtx, geoipPath, geositePath, isPro, preSliced);
            lastConfigKey = configKey;
        }

        // The remaining setup runs once per process. The flag is set only after initCoreEnv
        // returns, so a throw there lets the next call retry.
        if (initialized.get()) return;

        TunnelHelper.INSTANCE.attachContext(appCtx);
        // Hands the application context to the gomobile runtime before any native call.
        Seq.setContext(appCtx);

        File xrayDir = FilesKt.resolve(appCtx.getFilesDir(), "xray");
        xrayDir.mkdirs();
        String assetPath = xrayDir.getAbsolutePath();

        String xudpKey = "";
        try {
            android.content.SharedPreferences p = appCtx.getSharedPreferences("vupen_xray_env", Context.MODE_PRIVATE);
            xudpKey = p.getString("xudp_base_key_v1", null);
            // The key is made once and kept in private preferences, so later runs reuse the same
            // value. Encoding 32 bytes without padding gives 43 characters.
            if (xudpKey == null || xudpKey.length() == 0) {
                byte[] raw = buildBaseKey(appCtx);
                xudpKey = android.util.Base64.encodeToString(raw,
                        android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE);
                p.edit().putString("xudp_base_key_v1", xudpKey).apply();
            }
        } catch (Exception e) {
            // Any failure falls back to an empty key rather than aborting initialization.
            xudpKey = "";
        }

        Libv2ray.initCoreEnv(assetPath, xudpKey);

        initialized.set(true);
    }

    public synchronized void restart(
            VupenVpnService ctx,
            String configJson,
            int fd
    ) throws Exception {
        // stopCore adds the old core's final counts, then they are saved before startCore zeroes
        // them.
        stopCore();
        // Traffic counters survive the restart
        long savedUp = uplinkTotal;
        long savedDown = downlinkTotal;
        try {
            startCore(fd, ctx, configJson);
        } finally {
            uplinkTotal = savedUp;
            downlinkTotal = savedDown;
        }
    }

    public synchronized Pair getTrafficStats() {
        CoreController c = core;
        // Pulls fresh counts from a live core before reading; with no core, the last totals are
        // returned.
        if (c != null) updateTraffic(c);

        Long up = uplinkTotal;
        Long down = downlinkTotal;
        // Returns a Pair of up and down byte totals.
        return new Pair(up, down);
    }

    public static final Set builtinOutboundTags = SetsKt.setOf(new String[]{
            "freedom", "blackhole", "dns", "direct", "block", "selector", "urltest"
    });

    public static ArrayList parseOutboundTags(String configJson) {
        ArrayList tags = new ArrayList();
        try {
            JSONObject root = new JSONObject(configJson);
            JSONArray arr = root.optJSONArray("outbounds");
            if (arr != null) {
                int n = arr.length();
                for (int i = 0; i < n; i++) {
                    JSONObject ob = arr.optJSONObject(i);
                    String tagRaw;
                    // optString gives an empty string for a missing tag, so a non-object entry and
                    // a tagless entry both end up as "".
                    if (ob != null && (tagRaw = ob.optString("tag")) != null) {
                        tagRaw = StringsKt.trim(tagRaw).toString();
                    } else {
                        tagRaw = null;
                    }
                    String tag = tagRaw == null ? "" : tagRaw;
                    String lc = StringsKt.trim(tag).toString().toLowerCase(Locale.ROOT);
                    // Filtering uses the lowercased form, but the trimmed original is stored. So
                    // "Proxy" is kept, while "DIRECT", "block-ads" and "probe_1" are dropped.
                    // Duplicate checks are case-sensitive, so "Proxy" and "proxy" are both kept.
                    boolean keep = lc.length() > 0
                            && !builtinOutboundTags.contains(lc)
                            && !StringsKt.startsWith(lc, "block", false)
                            && !StringsKt.startsWith(lc, "probe_", false);
                    if (keep && !tags.contains(tag)) tags.add(tag);
                }
            }
        } catch (Exception ignored) {
        }
        // Malformed JSON yields an empty list, and the error is swallowed.
        return tags;
    }

    public synchronized void startCore(int fd, Context ctx, String configJson) throws Exception {
        // Stops any previous core and folds in its counts before they are zeroed below.
        stopCore();
        uplinkTotal = 0;
        downlinkTotal = 0;
        outboundTags = parseOutboundTags(configJson);

        TunnelHelper.INSTANCE.attachContext(ctx.getApplicationContext());
        CoreController newCore = Libv2ray.newCoreController(new TunnelHelper());
        core = newCore;
        // The runtime settings stored by setRuntimeEnv and applyLiveGoMemLimitMb; an unreadable file is skipped.
        try {
            // Applied before startLoop so the settings take effect for this run.
            Libv2ray.setRuntimeEnv(FilesKt.readText(TunnelHelper.configFile(ctx, "vupen_tunnel_advanced.json"), Charsets.UTF_8));
        } catch (Exception ignored) {
        }
        newCore.startLoop(configJson, fd);

        // A core that does not report running is dropped and the caller gets an exception, leaving
        // core null.
        if (!newCore.getIsRunning()) {
            core = null;
            throw new IllegalStateException("Xray core failed to start");
        }
    }

    public synchronized void stopCore() {
        CoreController c = core;
        if (c == null) return;

        // Final counts are taken before stopping, since a stopped controller adds nothing.
        updateTraffic(c);
        try {
            c.stopLoop();
        } catch (Exception ignored) {
        }
        core = null;
    }

    // 32 random bytes whose leading bytes are replaced by the Android ID
    public static byte[] buildBaseKey(Context ctx) {
        byte[] base = new byte[32];
        new SecureRandom().nextBytes(base);
        try {
            String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            byte[] idBytes = androidId != null ? androidId.getBytes(Charsets.UTF_8) : new byte[0];
            // At most the first 16 UTF-8 bytes of the ID are used. A 16-character ID replaces
            // bytes 0–15 and leaves 16 random bytes. A null ID or a failed lookup leaves all 32
            // bytes random.
            byte[] sample = Arrays.copyOf(idBytes, Math.min(16, idBytes.length));
            System.arraycopy(sample, 0, base, 0, sample.length);
        } catch (Exception ignored) {
        }
        return base;
    }
}
