package host;

import static org.robolectric.Shadows.shadowOf;

import A3.ChannelResult;
import B3.MethodCall;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import com.example.vupen_vpn.MainActivity;
import com.example.vupen_vpn.VupenQsTileService;
import com.example.vupen_vpn.VupenVpnService;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The start: boots the app under Robolectric, creates MainActivity, then reads lines
 * `<channel> <method> [JSON arguments]` and prints each reply. It plays Android's part as well:
 * services the app starts are started, and lines beginning with ':' are system events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTunBuilder.class)
public class AppStart {
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    MainActivity activity;
    PrintStream out;

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(AppStart.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        session(new BufferedReader(new InputStreamReader(System.in, "UTF-8")), System.out);
    }

    public void session(BufferedReader in, PrintStream out) throws Exception {
        boot(out);
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s+", 3);
            try {
                if (line.startsWith(":")) event(parts);
                else call(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? toJava(new JSONTokener(parts[2]).nextValue()) : null);
            } catch (Exception e) {
                out.println("!! " + e);
            }
            pump(0);
        }
    }

    public void boot(PrintStream out) {
        this.out = out;
        ShadowVpnService.setPrepareResult(null); // VPN consent held; ":consent needed" takes it back
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.messenger.sink = out::println;
        out.println("started: channels " + new ArrayList<>(activity.messenger.handlers.keySet()));
    }

    /** Hands a call to the app as the UI would, without waiting; the reply is printed when it comes. */
    public ChannelResult send(String channel, String method, Object args) {
        ChannelResult result = new ChannelResult(r -> {
            if (r.outcome.equals("success")) out.println(">> success " + toJson(r.value));
            else if (r.outcome.equals("error")) out.println(">> error " + r.code + " " + r.message);
            else out.println(">> notImplemented");
        });
        activity.messenger.send(channel, new MethodCall(method, args), result);
        return result;
    }

    /** Sends a call and waits for its reply (printed when it comes) while playing Android's part. */
    public ChannelResult call(String channel, String method, Object args) throws InterruptedException {
        ChannelResult result = send(channel, method, args);
        long end = System.currentTimeMillis() + 90_000;
        // A screen opened for a result (e.g. VPN consent) waits for ":activity-result"; the reply is printed then.
        while (!result.await(20) && System.currentTimeMillis() < end && shadowOf(activity).peekNextStartedActivityForResult() == null) pump(0);
        pump(0);
        if (result.outcome == null) out.println(">> pending");
        return result;
    }

    public void event(String... p) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        switch (p[0]) {
            case ":consent": // needed | granted
                ShadowVpnService.setPrepareResult(p[1].equals("needed") ? new Intent("android.net.vpn.PREPARE") : null);
                break;
            case ":activity-result": // ok | cancel: answers the activity the app started for a result
                Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
                // The user granting VPN consent holds it from then on.
                if (p[1].equals("ok") && "android.net.vpn.PREPARE".equals(started.getAction())) ShadowVpnService.setPrepareResult(null);
                shadowOf(activity).receiveResult(started, p[1].equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                break;
            case ":can-install": // yes | no: the user's permission to install packages
                shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(p[1].equals("yes"));
                break;
            case ":revoke":
                VupenVpnService vpn = VupenVpnService.activeService;
                if (vpn != null) vpn.onRevoke();
                break;
            case ":tile-click": {
                VupenQsTileService tile = Robolectric.buildService(VupenQsTileService.class).create().get();
                tile.onStartListening();
                tile.onClick();
                pump(0);
                tile.onStartListening();
                out.println("tile state " + tile.getQsTile().getState());
                break;
            }
            case ":broadcast": { // <receiver class or -> <action> [JSON extras]
                String[] rest = p.length > 2 ? p[2].split("\\s+", 2) : new String[]{""};
                Intent intent = new Intent(rest[0]);
                if (!p[1].equals("-")) intent.setClassName(app, "com.example.vupen_vpn." + p[1]);
                if (rest.length > 1) {
                    JSONObject extras = new JSONObject(rest[1]);
                    for (Iterator<String> it = extras.keys(); it.hasNext(); ) {
                        String k = it.next();
                        Object v = extras.get(k);
                        if (v instanceof Integer) intent.putExtra(k, (Integer) v);
                        else intent.putExtra(k, String.valueOf(v));
                    }
                }
                app.sendBroadcast(intent);
                break;
            }
            case ":wait":
                pump(Long.parseLong(p[1]));
                break;
            default:
                out.println("!! unknown event " + p[0]);
        }
    }

    /** Runs the main looper and starts the services the app asked for, for [millis] at least. */
    public void pump(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
            for (Intent i; (i = app.getNextStartedService()) != null; ) startService(i);
            if (millis > 0) Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    @SuppressWarnings("unchecked")
    void startService(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> sc = services.get(cls);
            if (sc == null) services.put(cls, sc = Robolectric.buildService(cls, intent).create());
            sc.withIntent(intent).startCommand(0, 1);
            if (shadowOf(sc.get()).isStoppedBySelf()) services.remove(cls).destroy();
        } catch (ClassNotFoundException e) {
            out.println("!! " + e);
        }
    }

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

    static String toJson(Object value) {
        String json = value instanceof String ? JSONObject.quote((String) value) : String.valueOf(JSONObject.wrap(value));
        return json.replace("\\/", "/");
    }
}
