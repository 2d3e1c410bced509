/*
 * Builds the list of apps shown to the caller, leaving out this app, and posts it to the main
 * looper. Two passes fill a LinkedHashMap keyed by package name. The first pass covers launcher
 * activities and the second covers all installed applications; the first pass wins for a package
 * seen twice. A package is kept when it is a system app and includeSystem is set, or when it is a
 * non-system app with internet permission. Each entry becomes a map with label, packageName,
 * iconPng and isSystem, and the list is sorted with AppLabelComparator. Any exception is logged
 * and reported through ErrorReportTask instead.
 */
package app.channel;

import reply.ChannelResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.example.vupen_vpn.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class LauncherAppsTask implements Runnable {
    public final Context context;
    public final MainActivity activity;
    public final boolean includeSystem;
    public final ChannelResult callback;

    public LauncherAppsTask(Context context, MainActivity mainActivity, boolean z9, ChannelResult channelResult) {
        this.context = context;
        this.activity = mainActivity;
        this.includeSystem = z9;
        this.callback = channelResult;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Context context = this.context;
        ChannelResult channelResult = this.callback;
        MainActivity mainActivity = this.activity;
        Handler handler = new Handler(Looper.getMainLooper());
        try {
            PackageManager packageManager = context.getPackageManager();
            // Icon size in pixels, clamped to 48..128.
            int iPx = RangesKt.coerceIn(MathKt.roundToInt(32.0f * context.getResources().getDisplayMetrics().density), 48, 128);
            LinkedHashMap linkedHashMap = new LinkedHashMap();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> launcherActivities;
            // API 33 added the flag-object overloads, and older releases take plain int flags.
            // Both branches ask for the same thing.
            if (Build.VERSION.SDK_INT >= 33) {
                launcherActivities = packageManager.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY));
            } else {
                launcherActivities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            }
            Iterator it = launcherActivities.iterator();
            while (it.hasNext()) {
                ResolveInfo resolveInfo = (ResolveInfo) it.next();
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                // Resolve results without activity info carry no package name, so they are
                // skipped.
                if (activityInfo == null) {
                    continue;
                }
                String str = activityInfo.packageName;
                // Entries with no package name are skipped, and so is this app itself.
                if (str == null || str.equals(mainActivity.getPackageName())) {
                    continue;
                }
                ApplicationInfo applicationInfo2 = activityInfo.applicationInfo;
                // Application info is looked up only when the activity does not carry it. A
                // package that disappears before the lookup throws NameNotFoundException and is
                // skipped.
                if (applicationInfo2 == null) {
                    try {
                        if (Build.VERSION.SDK_INT >= 33) {
                            applicationInfo2 = packageManager.getApplicationInfo(str, PackageManager.ApplicationInfoFlags.of(0));
                        } else {
                            applicationInfo2 = packageManager.getApplicationInfo(str, 0);
                        }
                    } catch (PackageManager.NameNotFoundException unused) {
                        continue;
                    }
                }
                // FLAG_SYSTEM marks a system app; this is the value reported as
                // isSystem.
                boolean z9 = (applicationInfo2.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                if (z9 && !this.includeSystem) {
                    continue;
                }
                // Non-system apps are listed only when hasInternetPermission says so; system apps
                // that got this far skip that check.
                if (z9 || MainActivity.hasInternetPermission(packageManager, str)) {
                    CharSequence charSequenceLoadLabel = resolveInfo.loadLabel(packageManager);
                    String label = null;
                    if (charSequenceLoadLabel != null) {
                        label = StringsKt.trim(charSequenceLoadLabel.toString()).toString();
                    }
                    if (label == null) {
                        label = "";
                    }
                    // After trimming, a null or whitespace-only label is replaced by the package
                    // name. For example, "  " becomes "" and then the package name.
                    if (label.length() == 0) {
                        label = str;
                    }
                    // A second launcher activity in the same package overwrites the label with its
                    // own. The entry keeps its first position, because LinkedHashMap keeps
                    // insertion order when a key is put again.
                    linkedHashMap.put(str, new Pair(label, Boolean.valueOf(z9)));
                }
            }
            List<ApplicationInfo> installedApplications;
            if (Build.VERSION.SDK_INT >= 33) {
                installedApplications = packageManager.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(0));
            } else {
                installedApplications = packageManager.getInstalledApplications(0);
            }
            Iterator it2 = installedApplications.iterator();
            while (it2.hasNext()) {
                ApplicationInfo applicationInfo3 = (ApplicationInfo) it2.next();
                // Intrinsics.areEqual compares without throwing when packageName is null.
                if (!Intrinsics.areEqual(applicationInfo3.packageName, mainActivity.getPackageName())) {
                    boolean z10 = (applicationInfo3.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                    if (z10 && !this.includeSystem) {
                        continue;
                    }
                    if (z10 || MainActivity.hasInternetPermission(packageManager, applicationInfo3.packageName)) {
                        // Packages already found in the launcher pass keep that pass's activity
                        // label rather than the application label.
                        if (!linkedHashMap.containsKey(applicationInfo3.packageName)) {
                            CharSequence charSequenceLoadLabel2 = applicationInfo3.loadLabel(packageManager);
                            String label2 = null;
                            if (charSequenceLoadLabel2 != null) {
                                label2 = StringsKt.trim(charSequenceLoadLabel2.toString()).toString();
                            }
                            if (label2 == null) {
                                label2 = "";
                            }
                            if (StringsKt.isBlank(label2)) {
                                label2 = applicationInfo3.packageName;
                            }
                            linkedHashMap.put(applicationInfo3.packageName, new Pair(label2, Boolean.valueOf(z10)));
                        }
                    }
                }
            }
            Set<Map.Entry> setEntrySet = linkedHashMap.entrySet();
            // The list is sized to the map, so one output map is built per package.
            ArrayList arrayList = new ArrayList(linkedHashMap.size());
            for (Map.Entry entry : setEntrySet) {
                String str2 = (String) entry.getKey();
                Pair pair = (Pair) entry.getValue();
                // The icon is rendered at the clamped pixel size computed above.
                byte[] appIconPng = MainActivity.getAppIconPng(packageManager, str2, iPx);
                // Initial capacity 5 leaves room for the four keys without resizing.
                HashMap map = new HashMap(5);
                map.put("label", pair.getFirst());
                map.put("packageName", str2);
                map.put("iconPng", appIconPng);
                map.put("isSystem", pair.getSecond());
                arrayList.add(map);
            }
            AppLabelComparator comparator = new AppLabelComparator();
            // Lists of zero or one entry are left unsorted, since their order cannot change.
            if (arrayList.size() > 1) {
                Collections.sort(arrayList, comparator);
            }
            handler.post(new ResultDeliveryTask(channelResult, arrayList, 3));
        } catch (Exception e) {
            Log.e("VupenMainActivity", "listLauncherApps", e);
            handler.post(new ErrorReportTask(channelResult, e, 0));
        }
    }
}
