/*
 * A scripted host that runs the app under Robolectric inside one long JUnit test, reading commands
 * from standard input and printing all the app does to standard output. session() turns each line
 * into a channel call sent through MainActivity's messenger, optionally without waiting, or into a
 * ':' system event. After every line pump() drains the main looper, starts the services the app
 * asked for, and prints new screens, notifications and TUN devices. Two shadows feed that output:
 * PostedNotifications queues every post, and InstallerSession keeps the receiver of the last
 * commit. The instance fields carry state from one command to the next: started service
 * controllers, screens awaiting a result, and the text last printed for each notification.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import com.example.vupen_vpn.MainActivity;
import com.example.vupen_vpn.VupenQsTileService;
import com.example.vupen_vpn.VupenVpnService;
import io.flutter.plugin.common.MethodCall;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowVpnService;
import reply.ChannelResult;

/**
 * The start: boots the app under Robolectric, creates MainActivity, then reads lines
 * `<channel> <method> [JSON arguments]` and prints each reply. It plays Android's part as well:
 * services the app starts are started, screens it opens and notifications it posts are printed, and
 * lines beginning with ':' are system events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTunBuilder.class, AppStart.PostedNotifications.class, AppStart.InstallerSession.class})
public class AppStart {
    // One controller per service class, so later starts reach the same instance until it stops
    // itself and pump() destroys it.
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Screens opened for a result (request code >= 0) that wait for ":activity-result", newest last. */
    final Deque<IntentForResult> forResult = new ArrayDeque<>();
    /** The text last printed for each notification id. */
    final Map<Integer, String> shownNotifications = new HashMap<>();
    // The TUN device printed last; it is compared by reference with ShadowTunBuilder.lastDevice so
    // only changes are printed.
    String shownDevice;
    MainActivity activity;
    // Replies, events and errors all go here; boot() sets it.
    PrintStream out;

    /** The notification manager of the device: every post is kept for the start to print, in order. */
    @Implements(NotificationManager.class)
    public static class PostedNotifications extends ShadowNotificationManager {
        /**
         * A concurrent queue, so a post from a background thread can be queued while the main
         * thread drains it; each entry is {id, notification}.
         */
        static final ConcurrentLinkedQueue<Object[]> posts = new ConcurrentLinkedQueue<>();

        @Implementation
        @Override
        protected void notify(String tag, int id, Notification notification) {
            // The parent still records the post, so getNotification and getActiveNotifications
            // keep working for tap() and for the cancel check.
            super.notify(tag, id, notification);
            posts.add(new Object[] {id, notification});
        }
    }

    /** The package installer's session: a commit keeps its status receiver, which ":install-status" answers. */
    @Implements(PackageInstaller.Session.class)
    public static class InstallerSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Volatile because it is written on commit and read by ':install-status'; it stays null
         * until a session commits, so that event throws before then and session() prints the
         * exception.
         */
        static volatile IntentSender lastCommit;

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            // The commit does nothing else; the install result arrives only when the script sends
            // ':install-status'.
            lastCommit = statusReceiver;
        }
    }

    public static void main(String[] args) {
        // Runs the single test through JUnit so Robolectric's runner builds the Android
        // environment; the exit code is 0 only if run() finished without failing.
        System.exit(new JUnitCore().run(AppStart.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Input is read as UTF-8 whatever the platform default is.
        session(new BufferedReader(new InputStreamReader(System.in, "UTF-8")), System.out);
    }

    public void session(BufferedReader in, PrintStream out) throws Exception {
        boot(out);
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            // Blank lines and lines starting with '#' are skipped, so scripts can carry comments.
            if (line.isEmpty() || line.startsWith("#")) continue;
            // A line beginning with '&' sends its call without waiting; the reply is printed when it comes.
            boolean wait = !line.startsWith("&");
            String[] parts = (wait ? line : line.substring(1).trim()).split("\\s+", 3);
            try {
                if (line.startsWith(":")) event(parts);
                else {
                    // Any JSON value is accepted and turned into maps, lists and plain values;
                    // with no third part the call carries null arguments, and a missing method is
                    // sent as the empty string.
                    Object args = parts.length > 2 ? toJava(new JSONTokener(parts[2]).nextValue()) : null;
                    if (wait) call(parts[0], parts.length > 1 ? parts[1] : "", args);
                    else send(parts[0], parts.length > 1 ? parts[1] : "", args);
                }
            } catch (Exception e) {
                // A failing line prints its exception, and the script goes on with the next line.
                out.println("!! " + e);
            }
            // One pass after every line, so what the line caused is printed before the next line
            // is read.
            pump(0);
        }
    }

    public void boot(PrintStream out) {
        this.out = out;
        ShadowVpnService.setPrepareResult(null); // VPN consent held; ":consent needed" takes it back
        // setup() drives the activity through create, start and resume before its handlers are
        // listed.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.messenger.sink = out::println;
        // Posts made during startup are dropped from the queue and never printed; the manager
        // still holds them.
        PostedNotifications.posts.clear();
        // The device present after startup counts as already shown.
        shownDevice = ShadowTunBuilder.lastDevice;
        out.println("started: channels " + new ArrayList<>(activity.messenger.handlers.keySet()));
    }

    /** Hands a call to the app as the UI would, without waiting; the reply is printed when it comes. */
    public ChannelResult send(String channel, String method, Object args) {
        // The callback runs whenever the app replies, which for an '&' line may be much later; any
        // outcome other than success or error prints notImplemented.
        ChannelResult result = new ChannelResult(r -> {
            if (r.outcome.equals("success")) out.println(">> success " + toJson(printable(r.value)));
            else if (r.outcome.equals("error")) out.println(">> error " + r.code + " " + r.message);
            else out.println(">> notImplemented");
        });
        activity.messenger.send(channel, new MethodCall(method, args), result);
        return result;
    }

    /** Sends a call and waits for its reply (printed when it comes) while playing Android's part. */
    public ChannelResult call(String channel, String method, Object args) throws InterruptedException {
        // Counts the screens already waiting for a result, so a new one can end the wait early.
        int screens = forResult.size();
        ChannelResult result = send(channel, method, args);
        // Waits for at most 90 s of real time; after that the reply still prints whenever it
        // arrives.
        long end = System.currentTimeMillis() + 90_000;
        // A screen opened for a result (e.g. VPN consent) waits for ":activity-result"; the reply is printed then.
        while (!result.await(20) && System.currentTimeMillis() < end && forResult.size() == screens) pump(0);
        pump(0);
        // A call with no outcome yet, whether it timed out or waits on a screen, prints pending.
        if (result.outcome == null) out.println(">> pending");
        return result;
    }

    public void event(String... p) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        switch (p[0]) {
            case ":consent": // needed | granted
                // "needed" makes VpnService.prepare return an intent, so the app has to ask;
                // "granted" clears it.
                ShadowVpnService.setPrepareResult(p[1].equals("needed") ? new Intent("android.net.vpn.PREPARE") : null);
                break;
            case ":activity-result": // ok | cancel: answers the newest screen the app opened for a result
                // Takes the newest waiting screen; if none is waiting, the deque throws and the
                // line prints the error.
                Intent started = forResult.removeLast().intent;
                // The user granting VPN consent holds it from then on.
                if (p[1].equals("ok") && "android.net.vpn.PREPARE".equals(started.getAction())) ShadowVpnService.setPrepareResult(null);
                // Delivered to the activity as its result for the original intent, with no data.
                shadowOf(activity).receiveResult(started, p[1].equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                break;
            case ":can-install": // yes | no: the user's permission to install packages
                shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(p[1].equals("yes"));
                break;
            case ":revoke":
                // Only a running service gets the revoke; with none running, the event does
                // nothing.
                VupenVpnService vpn = VupenVpnService.activeService;
                if (vpn != null) vpn.onRevoke();
                break;
            case ":tile-click": {
                // A new tile service each time; it listens before the click so it has a tile, and
                // again afterwards so the printed state shows what the click caused.
                VupenQsTileService tile = Robolectric.buildService(VupenQsTileService.class).create().get();
                tile.onStartListening();
                tile.onClick();
                // Pumping first lets a service that the click started run before the state is
                // read.
                pump(0);
                tile.onStartListening();
                out.println("tile state " + tile.getQsTile().getState());
                break;
            }
            case ":broadcast": { // <receiver class or -> <action> [JSON extras]
                // p[2] holds the action and optional JSON extras; for example, ":broadcast
                // VupenNotifyReceiver vupen.action.NOTIF_TOGGLE {"n":1}" targets that class with
                // an int extra n, and "-" sends it without a class.
                String[] rest = p.length > 2 ? p[2].split("\\s+", 2) : new String[]{""};
                Intent intent = new Intent(rest[0]);
                if (!p[1].equals("-")) intent.setClassName(app, "com.example.vupen_vpn." + p[1]);
                if (rest.length > 1) {
                    JSONObject extras = new JSONObject(rest[1]);
                    for (Iterator<String> it = extras.keys(); it.hasNext(); ) {
                        String k = it.next();
                        Object v = extras.get(k);
                        // JSON integers stay ints; every other value, including booleans, doubles
                        // and numbers too large for an int, is passed as its string.
                        if (v instanceof Integer) intent.putExtra(k, (Integer) v);
                        else intent.putExtra(k, String.valueOf(v));
                    }
                }
                app.sendBroadcast(intent);
                break;
            }
            case ":wait":
                // Runs for the given milliseconds of real time and moves the looper clock by the
                // same amount.
                pump(Long.parseLong(p[1]));
                break;
            case ":tap": // <notification id> <view id name | content>
                tap(Integer.parseInt(p[1]), p[2]);
                break;
            case ":install-app": { // <package> <label> [system] [no-internet]
                // A label is required and comes first; the words "system" and "no-internet" may
                // follow in any order.
                List<String> words = Arrays.asList(p[2].split("\\s+"));
                PackageInfo info = new PackageInfo();
                info.packageName = p[1];
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = p[1];
                info.applicationInfo.nonLocalizedLabel = words.get(0);
                info.applicationInfo.flags = words.contains("system") ? ApplicationInfo.FLAG_SYSTEM : 0;
                // Without no-internet the package requests INTERNET; with it, requestedPermissions
                // is null rather than an empty array.
                info.requestedPermissions = words.contains("no-internet") ? null : new String[] {"android.permission.INTERNET"};
                shadowOf(app.getPackageManager()).installPackage(info);
                shadowOf(app.getPackageManager()).setApplicationIcon(p[1], new ColorDrawable(0xFF1565C0));
                // A launcher activity named <package>.MainActivity makes the package show up to
                // queries for launchable activities.
                ComponentName main = new ComponentName(p[1], p[1] + ".MainActivity");
                shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
                IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
                launcher.addCategory(Intent.CATEGORY_LAUNCHER);
                shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
                break;
            }
            case ":install-status": { // ok | fail <message> | confirm: the installer answers the last committed session
                // Built as the installer's reply: ok reports success, fail carries an optional
                // message, and any other word asks for user confirmation with a nested intent.
                Intent status = new Intent();
                if (p[1].equals("ok")) status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
                else if (p[1].equals("fail")) status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, p.length > 2 ? p[2] : null);
                else status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
                // Sent through the receiver that the last commit kept, as the installer would send
                // it.
                InstallerSession.lastCommit.sendIntent(app, 0, status, null, null);
                break;
            }
            case ":network": { // <transports joined by '+'> | none: the active network's transports
                ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
                if (p[1].equals("none")) {
                    // "none" only marks the default network inactive and leaves its capabilities
                    // as they were.
                    shadowOf(cm).setDefaultNetworkActive(false);
                    break;
                }
                shadowOf(cm).setDefaultNetworkActive(true);
                NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
                // The names stand at their transport numbers: cellular 0, wifi 1, bluetooth 2, ethernet 3, vpn 4.
                List<String> names = Arrays.asList("cellular", "wifi", "bluetooth", "ethernet", "vpn");
                // For example, "wifi+vpn" adds transports 1 and 4; an unknown name gives -1 from
                // indexOf, and that value is added as it is.
                for (String t : p[1].split("\\+")) shadowOf(caps).addTransportType(names.indexOf(t));
                shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
                break;
            }
            default:
                out.println("!! unknown event " + p[0]);
        }
    }

    /**
     * Runs the main looper, starts the services the app asked for and prints the screens, notifications
     * and TUN interface it brought up, for [millis] at least; the looper's clock moves on with the time waited.
     */
    public void pump(long millis) throws InterruptedException {
        // last tracks how far the looper clock has been moved; with millis 0 the body runs exactly
        // once.
        long last = System.currentTimeMillis(), end = last + millis;
        do {
            // Runs the tasks due now before looking for services the app has asked to start.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
            // Every requested service is started the way the system would start it, one controller
            // per class.
            for (Intent i; (i = app.getNextStartedService()) != null; ) startService(i);
            // A service that stopped itself is destroyed, as Android does; a later start creates it anew.
            for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> sc = it.next();
                if (shadowOf(sc.get()).isStoppedBySelf()) {
                    it.remove();
                    sc.destroy();
                }
            }
            showScreens();
            showNotifications();
            // Compared by reference, so a new device object prints even when it equals the last
            // one.
            if (ShadowTunBuilder.lastDevice != shownDevice) out.println("-- tun " + (shownDevice = ShadowTunBuilder.lastDevice));
            if (millis > 0) {
                // Sleeps 20 ms, then moves the looper clock by the real time that passed, so
                // delayed tasks fire close to their schedule.
                Thread.sleep(20);
                long now = System.currentTimeMillis();
                shadowOf(Looper.getMainLooper()).idleFor(now - last, TimeUnit.MILLISECONDS);
                last = now;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Prints each activity the app started, once; one started for a result waits for ":activity-result". */
    void showScreens() {
        List<IntentForResult> started = new ArrayList<>();
        // Adding each one at the front reverses the order in which the shadow returns them, which
        // keeps the newest last in forResult.
        for (IntentForResult s; (s = shadowOf(activity).getNextStartedActivityForResult()) != null; ) started.add(0, s);
        for (IntentForResult s : started) {
            Intent i = s.intent;
            StringBuilder line = new StringBuilder("<< screen ").append(i.getAction() != null ? i.getAction() : i.getComponent().getClassName());
            if (i.getData() != null) line.append(' ').append(i.getData());
            Bundle extras = i.getExtras();
            if (extras != null) for (String k : new TreeSet<>(extras.keySet())) line.append(' ').append(k).append('=').append(extras.get(k));
            out.println(line);
            // A plain start carries a negative request code and is only printed, never waited for.
            if (s.requestCode >= 0) forResult.add(s);
        }
        // Also clears the plain started-activity list, so intents already printed are not seen
        // again.
        shadowOf(activity).clearNextStartedActivities();
    }

    /** Prints each notification posted or changed since the last look, and "cancelled <id>" for one gone. */
    void showNotifications() {
        for (Object[] post; (post = PostedNotifications.posts.poll()) != null; ) {
            String text = notificationText((Notification) post[1]);
            // put returns the text printed before for this id, so a repost with unchanged text
            // prints nothing, while a first post compares against null and prints.
            if (!text.equals(shownNotifications.put((Integer) post[0], text))) out.println("-- notification " + post[0] + " " + text);
        }
        Set<Integer> active = new TreeSet<>();
        // An id that was printed but is no longer active has been cancelled; it is forgotten so
        // that a later post prints again.
        for (StatusBarNotification n : RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications()) active.add(n.getId());
        for (Integer id : new ArrayList<>(shownNotifications.keySet())) {
            if (!active.contains(id)) {
                shownNotifications.remove(id);
                out.println("-- cancelled " + id);
            }
        }
    }

    /** The texts a notification shows: its views' visible texts (or its title and text), then its buttons. */
    String notificationText(Notification n) {
        // A linked set keeps view order and drops repeats, so a value shown in both the collapsed
        // and the big layout prints once.
        Set<String> texts = new LinkedHashSet<>();
        for (RemoteViews views : new RemoteViews[] {n.contentView, n.bigContentView}) {
            if (views != null) collectTexts(views.apply(activity, new FrameLayout(activity)), texts);
        }
        // Only notifications without custom views fall back to their title and text.
        if (texts.isEmpty()) {
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE, "")));
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT, "")));
        }
        if (n.actions != null) for (Notification.Action a : n.actions) texts.add(String.valueOf(a.title));
        // Empty strings from blank views or missing extras are dropped before the texts are joined
        // with " | ".
        texts.remove("");
        return String.join(" | ", texts);
    }

    static void collectTexts(View view, Set<String> texts) {
        // A hidden or gone view prunes its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Taps a view of a posted notification's big layout (or its body, "content"): its PendingIntent is sent. */
    void tap(int id, String viewName) throws Exception {
        Notification n = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(id);
        if (viewName.equals("content")) {
            n.contentIntent.send();
            return;
        }
        // The interaction handler captures the PendingIntent a click would fire, in place of the
        // view sending it itself.
        PendingIntent[] tapped = new PendingIntent[1];
        // The big layout is preferred, so a view name must exist there whenever the notification
        // has one.
        View views = (n.bigContentView != null ? n.bigContentView : n.contentView).apply(activity, new FrameLayout(activity), (v, pi, response) -> {
            tapped[0] = pi;
            return true;
        });
        // The name is looked up among the app's own id resources.
        views.findViewById(activity.getResources().getIdentifier(viewName, "id", activity.getPackageName())).performClick();
        if (tapped[0] == null) out.println("!! nothing to tap on " + viewName);
        else tapped[0].send();
    }

    @SuppressWarnings("unchecked")
    void startService(Intent intent) {
        try {
            // Only intents that name a component can be started here; the class is loaded by that
            // name.
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> sc = services.get(cls);
            // Created once per class; later starts reuse it, so onCreate runs again only after
            // pump() has destroyed the service.
            if (sc == null) services.put(cls, sc = Robolectric.buildService(cls, intent).create());
            // Every start, first or later, uses start id 1.
            sc.withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            out.println("!! " + e);
        }
    }

    // Recursively turns org.json values into the maps, lists and boxed values a MethodCall
    // carries; JSONObject.NULL becomes null, also inside collections.
    static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject o = (JSONObject) json;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                map.put(k, toJava(o.get(k)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(toJava(((JSONArray) json).get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    /** The value as printed: a byte array (an icon) stands as its size. */
    static Object printable(Object value) {
        // For example, a 1024-byte array prints as "<1024 bytes>"; lists and maps are copied with
        // their elements converted the same way.
        if (value instanceof byte[]) return "<" + ((byte[]) value).length + " bytes>";
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) list.add(printable(o));
            return list;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put(e.getKey(), printable(e.getValue()));
            return map;
        }
        return value;
    }

    static String toJson(Object value) {
        // wrap leaves a String as it is, so strings are quoted separately to print as JSON.
        String json = value instanceof String ? JSONObject.quote((String) value) : String.valueOf(JSONObject.wrap(value));
        // org.json escapes '/' as '\/'; undoing that keeps paths and URLs readable.
        return json.replace("\\/", "/");
    }
}
