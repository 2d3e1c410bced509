/*
 * Robolectric tests that drive MainActivity's method-channel handlers through activity.messenger
 * and check the replies. They cover the launcher-app filter and order, the install permission and
 * argument errors, and how VupenInstallResultReceiver turns installer status broadcasts into
 * onInstallResult messages. A fresh activity comes from setUp for every test, and call idles the
 * main looper until the reply arrives.
 */
package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import com.example.vupen_vpn.MainActivity;
import com.example.vupen_vpn.VupenInstallResultReceiver;
import io.flutter.plugin.common.MethodCall;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import reply.ChannelResult;

@RunWith(RobolectricTestRunner.class)
public class InstallCallsTest {
    private MainActivity activity;
    private ShadowPackageManager pm;

    @Before
    public void setUp() {
        // setup() takes the activity through its start-up lifecycle, so whatever it registers
        // while starting exists before each test runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The shadow package manager lets the tests add packages and switch the install
        // permission.
        pm = shadowOf(activity.getPackageManager());
    }

    private ChannelResult call(String method, Object... kv) throws Exception {
        Map<String, Object> args = new HashMap<>();
        // Arguments come as alternating key and value pairs. For example, call("install", "path",
        // "x") gives {path=x}, and an odd count fails on the missing value.
        for (int i = 0; i < kv.length; i += 2) args.put((String) kv[i], kv[i + 1]);
        ChannelResult result = new ChannelResult(null);
        // Only listLauncherApps goes to the tunnel channel; every other method in these tests goes
        // to the install channel.
        String channel = method.equals("listLauncherApps") ? "vupen/tunnel" : "vupen/install";
        activity.messenger.send(channel, new MethodCall(method, args), result);
        // Tries at most 200 times, stopping once result.await(50) reports completion. The main
        // looper is idled between tries, so replies posted to it get delivered.
        for (int i = 0; i < 200 && !result.await(50); i++) shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private void addApp(String pkg, String label, boolean system, boolean internet) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // nonLocalizedLabel sets the label text directly, with no resource lookup.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.requestedPermissions = internet ? new String[] {"android.permission.INTERNET"} : null;
        pm.installPackage(info);
    }

    private List<String> labels(boolean showSystemApps) throws Exception {
        List<String> labels = new ArrayList<>();
        for (Object app : (List<?>) call("listLauncherApps", "showSystemApps", showSystemApps).value) {
            Map<?, ?> map = (Map<?, ?>) app;
            // The app's own package must never be listed, and every entry carries its icon as a
            // byte array.
            assertNotEquals(activity.getPackageName(), map.get("packageName"));
            assertTrue(map.get("iconPng") instanceof byte[]);
            // System apps get a trailing "*", so one string checks both the label and the isSystem
            // flag.
            labels.add(map.get("label") + (Boolean.TRUE.equals(map.get("isSystem")) ? "*" : ""));
        }
        return labels;
    }

    @Test
    public void launcherAppsNeedInternetAndSortByLabel() throws Exception {
        addApp("com.test.beta", "beta", false, true);
        addApp("com.test.alpha", "Alpha", false, true);
        addApp("com.test.noinet", "NoInet", false, false);
        addApp("com.test.sys", "Sys", true, false);
        // A blank label is expected to be replaced by the package name.
        addApp("com.test.nolabel", " ", false, true);
        // Without system apps, NoInet drops for lacking INTERNET and Sys drops as a system app.
        // The rest sort case-insensitively: "Alpha", then "beta", then "com.test.nolabel".
        assertEquals(List.of("Alpha", "beta", "com.test.nolabel"), labels(false));
        // With system apps shown, Sys appears marked even though it requests no INTERNET, while
        // NoInet stays out.
        assertEquals(List.of("Alpha", "beta", "com.test.nolabel", "Sys*"), labels(true));
    }

    @Test
    public void installPermissionAndArguments() throws Exception {
        // No install permission has been granted yet.
        assertEquals(false, call("canInstall").value);
        // The settings call answers success and starts the unknown-sources screen for this
        // package, which the next lines check.
        assertEquals("success", call("openInstallPermissionSettings").outcome);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        // A blank path is rejected as bad_args, and a path that does not exist gives not_found.
        assertEquals("bad_args", call("install", "path", " ").code);
        assertEquals("not_found", call("install", "path", "/no/such.apk").code);
        File apk = File.createTempFile("update", ".apk", activity.getCacheDir());
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
        // The file exists, but without permission install answers false instead of an error code.
        assertEquals(false, call("install", "path", apk.getPath()).value);
        pm.setCanRequestPackageInstalls(true);
        assertEquals(true, call("canInstall").value);
        assertEquals(true, call("install", "path", apk.getPath()).value);
        // After a true answer exactly one installer session exists.
        assertEquals(1, activity.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test
    public void receiverReportsEveryOutcomeToTheInstallChannel() {
        String prefix = "<< vupen/install onInstallResult ";
        List<String> sent = new ArrayList<>();
        // Replaces the messenger's line sink so that only onInstallResult messages to the install
        // channel are collected.
        activity.messenger.sink = line -> {
            if (line.startsWith(prefix)) sent.add(line);
        };
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending status that carries a confirmation intent must start it from the application.
        // That needs FLAG_ACTIVITY_NEW_TASK, since the start does not come from an activity.
        broadcast(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm, null);
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Pending without a confirmation intent is reported as a failure, not as pending.
        broadcast(PackageInstaller.STATUS_PENDING_USER_ACTION, null, null);
        broadcast(PackageInstaller.STATUS_SUCCESS, null, null);
        // Aborted keeps its own status, while storage and invalid both become failure, keeping the
        // installer's message when there is one.
        broadcast(PackageInstaller.STATUS_FAILURE_ABORTED, null, null);
        broadcast(PackageInstaller.STATUS_FAILURE_STORAGE, null, "no space");
        // With no message, the text falls back to "status" plus the number. STATUS_FAILURE_INVALID
        // is 4, which gives "status 4".
        broadcast(PackageInstaller.STATUS_FAILURE_INVALID, null, null);
        assertEquals(List.of(prefix + "{status=pending, message=null}", prefix + "{status=failure, message=no confirmation intent}",
                prefix + "{status=success, message=null}", prefix + "{status=aborted, message=null}",
                prefix + "{status=failure, message=no space}", prefix + "{status=failure, message=status 4}"), sent);
    }

    private void broadcast(int status, Intent confirm, String message) {
        // The explicit component reaches the receiver without an intent filter.
        Intent intent = new Intent(activity, VupenInstallResultReceiver.class).putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (confirm != null) intent.putExtra(Intent.EXTRA_INTENT, confirm);
        if (message != null) intent.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
        activity.sendBroadcast(intent);
        // Idling runs the receiver's onReceive before the next broadcast is sent, so messages
        // arrive in order.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
