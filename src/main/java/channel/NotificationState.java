/*
 * Builds and refreshes the ongoing VPN notification, with compact and expanded custom layouts
 * whose resources are looked up by name. buildForService infers a state code from the service's
 * status text and the session start. buildFromLastTunnel instead reads the last tunnel file and
 * uses state 3. Both paths end in createNotification, which derives a country label, a server host
 * and per-session traffic, then binds the text, chips and button intents. The static fields carry
 * state between calls: the session traffic baseline, a hostname cache, the exit IP and the
 * repeating tick task. While connected or degraded, every build re-arms the tick on the main
 * looper; any other state calls reset(), which clears that shared state.
 */
package channel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import app.channel.NotificationUpdateTask;
import app.channel.ServiceController;

import com.example.vupen_vpn.MainActivity;
import com.example.vupen_vpn.VupenNotifyReceiver;
import com.example.vupen_vpn.VupenVpnService;

import compat.ChannelHelper;
import dns.DnsLookupTask;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

import org.json.JSONObject;

/** Кастомные уведомления VPN. Состояния: 0 — подключение, 1 — подключено, 2 — ошибка,
 *  3 — неактивно (последний туннель), 4 — деградация. */
public abstract class NotificationState {
    /** The channel VupenVpnService creates and these notifications post to. */
    public static final String CHANNEL_ID = "vupen_vpn_status";
    /**
     * Zeroed by reset() together with the other per-session counters.
     */
    public static int tickCount;
    /**
     * Main-looper handler, created lazily the first time a connected or degraded notification is
     * built.
     */
    public static Handler handler;
    /**
     * Created once with argument 0 and reused; createNotification reposts it 5 s after each
     * connected or degraded build.
     */
    public static NotificationUpdateTask tickTask;
    /**
     * True while the tick is scheduled (states 1 and 4). reset() sets it back to false.
     */
    public static volatile boolean active;
    public static long connectedSince = -1L;  // sessionStart, к которому относится trafficBaseline
    /**
     * Value of the app's TrafficStats tx+rx byte total when the current session's traffic count
     * started; session traffic is the current total minus this.
     */
    public static long trafficBaseline;
    /**
     * Last service passed to buildForService. reset() sets it to null, and createNotification
     * calls reset() for every state other than 1 and 4.
     */
    public static Service service;
    /**
     * Inputs of the latest buildForService call, stored as given before the notification is built.
     */
    public static String statusText;
    public static String location;
    public static String serverConfig;
    public static long sessionStart;
    /**
     * Shown by logIdle in each log line. reset() does not clear it.
     */
    public static int idleCounter;
    public static volatile int degradeCount;  // при >= 3 и сессии старше 30 с состояние — деградация
    /**
     * Volatile flag with no reader or writer in this class.
     */
    public static volatile boolean probeRunning;
    /**
     * Maps a server hostname to its resolved address. An empty value means a lookup has already
     * been started, or produced nothing, so the hostname is shown unchanged. Guarded by
     * synchronizing on the map itself.
     */
    public static final HashMap dnsCache = new HashMap<>();

    // тройки: код страны, русское название, английское название
    public static final String[] countryTable = {
            "AT","Австрия","austria",
            "DE","Германия","german",
            "NL","Нидерланды","netherland",
            "FR","Франция","france",
            "FI","Финляндия","finland",
            "SE","Швеция","sweden",
            "CH","Швейцария","switzerland",
            "GB","Великобритания","united kingdom","UK","Великобритания","britain",
            "US","США","united states",
            "CA","Канада","canada",
            "PL","Польша","poland",
            "TR","Турция","turkey",
            "JP","Япония","japan",
            "SG","Сингапур","singapore",
            "HK","Гонконг","hong kong",
            "KR","Корея","korea",
            "IN","Индия","india",
            "ES","Испания","spain",
            "IT","Италия","italy",
            "NO","Норвегия","norway",
            "DK","Дания","denmark",
            "CZ","Чехия","czech",
            "LT","Литва","lithuania",
            "LV","Латвия","latvia",
            "EE","Эстония","estonia",
            "RO","Румыния","romania",
            "BG","Болгария","bulgaria",
            "HU","Венгрия","hungary",
            "MD","Молдова","moldova",
            "KZ","Казахстан","kazakhstan",
            "AM","Армения","armenia",
            "GE","Грузия","georgia",
            "RU","Россия","russia",
            "UA","Украина","ukraine",
            "BY","Беларусь","belarus",
            "IL","Израиль","israel",
            "AE","ОАЭ","emirates",
            "BR","Бразилия","brazil",
            "AU","Австралия","australia",
            "MX","Мексика","mexico",
            "AR","Аргентина","argentina",
            "IE","Ирландия","ireland",
            "RS","Сербия","serbia",
            "CY","Кипр","cyprus",
            "PT","Португалия","portugal",
            "BE","Бельгия","belgium",
            "VN","Вьетнам","vietnam",
            "TH","Таиланд","thailand",
            "ID","Индонезия","indonesia",
            "MY","Малайзия","malaysia",
            "TW","Тайвань","taiwan",
            "IS","Исландия","iceland",
            "ZA","ЮАР","south africa",
            "CL","Чили","chile",
            "SK","Словакия","slovakia",
            "SI","Словения","slovenia",
            "HR","Хорватия","croatia",
            "GR","Греция","greece",
            "LU","Люксембург","luxembourg",
    };
    /**
     * When non-empty, it replaces the host parsed from the config and is the compact subtitle
     * while connected. reset() clears it.
     */
    public static volatile String exitIp = "";
    /**
     * Session start seen by the previous buildForService call. A different value marks a new
     * session, which resets degradeCount and the traffic bytes in ServiceController.
     */
    public static volatile long lastSessionStart = -1L;

    /**
     * Builds the activity PendingIntent used for the notification body (nav null) and the chip and
     * alt-button targets ("servers", "stats", "open").
     */
    public static PendingIntent buildNavIntent(int requestCode, Context context, String nav) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With a nav value, the intent gets ACTION_VIEW and a distinct data URI per target.
        // Intents that differ in data are not equal for PendingIntent matching, so each target
        // keeps its own intent.
        if (nav != null) {
            intent.putExtra("vupen_notification_nav", nav);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("vupen://nav/" + nav));
        }

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code and intent.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Entry point for the running service. It remembers the inputs and picks state 0 (connecting),
     * 1 (connected), 2 (error) or 4 (degraded), then builds the notification.
     */
    public static Notification buildForService(Service newService, String newStatus, String newLocation, String newConfig, long newStart) {
        Context appContext = newService.getApplicationContext();
        service = newService;
        statusText = newStatus;
        location = newLocation;
        serverConfig = newConfig;
        sessionStart = newStart;
        int state = 0;
        // A new start time means a new session, so the degradation counter from the previous
        // session must not carry over.
        if (newStart != lastSessionStart) {
            lastSessionStart = newStart;
            degradeCount = 0;
            ServiceController.lastTrafficBytes = -1L;
        }

        // A null status leaves the state at 0 (connecting), whatever the start time.
        if (newStatus != null) {
            // The label fills the format argument of the connected and starting strings. A null
            // location formats as an empty argument.
            String label = newLocation == null ? "" : newLocation;
            // The checks run in order: connected, then starting (stays 0), then the three failure
            // strings (state 2). Any other text counts as connected only if a session start is
            // known. Example: an unknown status with newStart 0 stays 0.
            if (stringResourceEquals(appContext, "vpn_notification_connected", label, newStatus)) {
                state = 1;
            } else if (!stringResourceEquals(appContext, "vpn_notification_starting", label, newStatus)) {
                // The failure strings are compared without a format argument.
                if (stringResourceEquals(appContext, "vpn_notification_failed_tun", null, newStatus)
                        || stringResourceEquals(appContext, "vpn_notification_xray_failed", null, newStatus)
                        || stringResourceEquals(appContext, "vpn_notification_failed", null, newStatus)) {
                    state = 2;
                } else if (newStart > 0L) {
                    state = 1;
                }
            }
        }

        // Degraded needs a connected state, at least 3 counted degradations and a session older
        // than 30000 ms. Example: degradeCount 3 but started 20 s ago still gives state 1.
        if (state == 1 && degradeCount >= 3 && newStart > 0L && System.currentTimeMillis() - newStart > 30000L) {
            state = 4;
        }

        return createNotification(appContext, state, newStatus, newLocation, newConfig, newStart);
    }

    /**
     * Builds the inactive notification (state 3) from the server label and raw config saved for
     * the last tunnel, with no status and start 0.
     */
    public static Notification buildFromLastTunnel(Context context) {
        Context appContext = context.getApplicationContext();
        String[] labels;
        try {
            File file = new File(appContext.getFilesDir(), "vupen_tunnel_last.json");
            // Only a non-empty file of at most 2,000,000 bytes is read, so the int cast and single
            // buffer stay bounded.
            if (file.isFile() && file.length() > 0L && file.length() <= 2000000L) {
                int size = (int) file.length();
                byte[] data = new byte[size];
                FileInputStream stream = new FileInputStream(file);
                try {
                    int offset = 0;
                    // read may return fewer bytes than asked. The loop continues until the buffer
                    // is full or the stream ends early, leaving any unread tail zero-filled.
                    while (offset < size) {
                        int read = stream.read(data, offset, size - offset);
                        if (read < 0) {
                            break;
                        }
                        offset += read;
                    }
                } finally {
                    stream.close();
                }
                // If the JSON does not parse, the catch below falls back to two nulls.
                JSONObject json = new JSONObject(new String(data, "UTF-8"));
                String serverLabel = json.optString("serverLabel", "");
                String serverRaw = json.optString("serverRaw", "");
                // Empty strings become null, so createNotification treats a missing label or
                // config as absent.
                labels = new String[]{serverLabel.length() == 0 ? null : serverLabel, serverRaw.length() == 0 ? null : serverRaw};
            } else {
                labels = new String[]{null, null};
            }
        } catch (Throwable ignored) {
            labels = new String[]{null, null};
        }

        return createNotification(appContext, 3, null, labels[0], labels[1], 0L);
    }

    /**
     * Logs under the tag VupenNotify with the current idleCounter as a prefix.
     */
    public static void logIdle(String message) {
        Log.i("VupenNotify", "idle#" + idleCounter + ": " + message);
    }

    /**
     * Fills one custom layout. It is called twice per build, for the compact (big false) and the
     * expanded (big true) view, so both show the same avatar, state icon and title.
     */
    public static void bindViews(Context context, RemoteViews views, int state, String country, String host, String status, boolean big, Bitmap avatar) {
        int avatarId = context.getResources().getIdentifier("vupen_n_avatar", "id", context.getPackageName());
        // Without a rendered avatar, the layout gets the app's quick-settings drawable, or the
        // platform lock icon if that resource is missing.
        if (avatar != null) {
            views.setImageViewBitmap(avatarId, avatar);
        } else {
            int iconId = context.getResources().getIdentifier("ic_vupen_qs_onion", "drawable", context.getPackageName());
            views.setImageViewResource(avatarId, iconId != 0 ? iconId : android.R.drawable.ic_lock_lock);
        }

        int statusId = context.getResources().getIdentifier("vupen_n_status", "id", context.getPackageName());
        int progressId = context.getResources().getIdentifier("vupen_n_progress", "id", context.getPackageName());
        // While connecting, a progress view replaces the status icon. State 1 shows a shield, 4 a
        // warning, and every other state an alert.
        if (state == 0) {
            views.setViewVisibility(statusId, View.GONE);
            views.setViewVisibility(progressId, View.VISIBLE);
        } else {
            views.setViewVisibility(progressId, View.GONE);
            views.setViewVisibility(statusId, View.VISIBLE);
            String iconName;
            if (state == 1) {
                iconName = "vupen_n_ic_shield";
            } else if (state == 4) {
                iconName = "vupen_n_ic_warn";
            } else {
                iconName = "vupen_n_ic_alert";
            }
            views.setImageViewResource(statusId, context.getResources().getIdentifier(iconName, "drawable", context.getPackageName()));
        }

        // Title and subtitle come from the same helpers the builder uses. The subtitle differs
        // between compact and expanded through the big flag.
        views.setTextViewText(context.getResources().getIdentifier("vupen_n_title", "id", context.getPackageName()), buildTitle(state, context, country));
        views.setTextViewText(context.getResources().getIdentifier("vupen_n_sub", "id", context.getPackageName()), buildSubtitle(context, state, host, status, big));
    }

    /** Строковое значение первого ключа key после позиции from в JSON-тексте, без разбора JSON. */
    public static String extractJsonString(int from, String json, String key) {
        // The search starts at from, so the caller can restrict it to a section. It then takes the
        // first quoted string after the next colon. Example: `"address" : " h1 "` yields "h1". A
        // missing key, colon or quote gives "".
        int keyIndex = json.indexOf(key, from);
        if (keyIndex >= 0) {
            int colon = json.indexOf(':', key.length() + keyIndex);
            if (colon >= 0) {
                int start = json.indexOf('"', colon);
                if (start >= 0) {
                    start++;
                    int end = json.indexOf('"', start);
                    if (end >= 0) {
                        return json.substring(start, end).trim();
                    }
                }
            }
        }
        return "";
    }

    /**
     * Compares value with a string resource. A non-null arg formats the resource with it,
     * otherwise the raw string is used. A missing resource is never equal.
     */
    public static boolean stringResourceEquals(Context context, String name, String arg, String value) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (id == 0) {
            return false;
        }
        String text;
        if (arg == null) {
            text = context.getString(id);
        } else {
            text = context.getString(id, arg);
        }

        return text.equals(value);
    }

    /**
     * Builds the notification for a state code (0 connecting, 1 connected, 2 error, 3 inactive, 4
     * degraded). It also re-arms or cancels the periodic refresh, so every rebuild must go through
     * here.
     */
    public static Notification createNotification(Context context, int state, String status, String label, String config, long start) {
        // On API 26+ the channel must exist before posting. ChannelHelper is asked to remove a
        // stale channel, and a new one is configured only when findChannel returns null.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                ChannelHelper.removeStaleChannel(manager);
                if (ChannelHelper.findChannel(manager) == null) {
                    String channelName = getStringResource(context, "vpn_notification_channel_name");
                    // If the channel-name resource is missing or empty, the name falls back to
                    // "VPN".
                    NotificationChannel channel = ChannelHelper.newChannel(channelName.length() == 0 ? "VPN" : channelName);
                    ChannelHelper.setupSound(channel);
                    ChannelHelper.setupVibration(channel);
                    ChannelHelper.setupLights(channel);
                    ChannelHelper.setupBadge(channel);
                    manager.createNotificationChannel(channel);
                }
            }
        }

        // страна из подписи сервера
        String country = "";
        // Placeholder labels "not-selected" and "selected" yield no country.
        if (label != null) {
            String name = label.trim();
            // The label is cut at the earliest separator found after index 0. Example: "DE ·
            // Frankfurt" becomes "DE". A separator at index 0 is not used as a cut.
            if (name.length() != 0 && !"not-selected".equals(name) && !"selected".equals(name)) {
                String[] separators = {" · ", " • ", " | ", " — ", " - "};
                int cut = -1;
                for (int index = 0; index < 5; index++) {
                    int found = name.indexOf(separators[index]);
                    // Keeps the smallest positive index over all five separators, whatever their
                    // order in the array.
                    if (found > 0 && (cut < 0 || found < cut)) {
                        cut = found;
                    }
                }

                if (cut > 0) {
                    name = name.substring(0, cut);
                }

                // убираем всё в круглых и квадратных скобках
                StringBuilder outside = new StringBuilder();
                // depth counts open brackets of either kind. A closing bracket at depth 0 is
                // dropped without affecting depth, so "US (fast) [2]" keeps only "US ".
                int depth = 0;
                for (int pos = 0; pos < name.length(); pos++) {
                    char ch = name.charAt(pos);
                    if (ch != '(' && ch != '[') {
                        if (ch != ')' && ch != ']') {
                            if (depth == 0) {
                                outside.append(ch);
                            }
                        } else if (depth > 0) {
                            depth--;
                        }
                    } else {
                        depth++;
                    }
                }

                // остаются буквы, цифры и дефисы; прочее схлопывается в один пробел
                String stripped = outside.toString();
                StringBuilder words = new StringBuilder();
                boolean gap = false;
                for (int pos = 0; pos < stripped.length(); pos++) {
                    char ch = stripped.charAt(pos);
                    // Every run of other characters becomes a single space. Leading runs add
                    // nothing because words is still empty, and the trailing trim removes an end
                    // gap.
                    if (!Character.isLetter(ch) && !Character.isDigit(ch) && ch != '-') {
                        gap = true;
                    } else {
                        if (gap && words.length() > 0) {
                            words.append(' ');
                        }
                        words.append(ch);
                        gap = false;
                    }
                }

                String cleaned = words.toString().trim();
                // First the whole cleaned label is tried as a two-letter code. Next, a two-letter
                // prefix followed by a space is tried, e.g. "NL Amsterdam" gives the table name
                // for NL. Otherwise the cleaned label itself is shown, e.g. "Amsterdam 2".
                if (cleaned.length() != 0) {
                    country = countryName(cleaned);
                    if (country.length() <= 0) {
                        if (cleaned.indexOf(' ') == 2) {
                            country = countryName(cleaned.substring(0, 2));
                            if (country.length() <= 0) {
                                country = cleaned;
                            }
                        } else {
                            country = cleaned;
                        }
                    }
                }
            }
        }

        // адрес сервера из ссылки или JSON-конфига
        String host;
        // A known exit IP takes priority and also skips the hostname cache and lookup below.
        if (exitIp.length() > 0) {
            host = exitIp;
        } else {
            host = "";
            if (config != null) {
                String raw = config.trim();
                if (raw.length() != 0) {
                    // A config that starts with '{' or '[' is treated as JSON. Anything else is
                    // parsed as a share link with a "://" scheme. A string without a scheme leaves
                    // host empty.
                    if (raw.charAt(0) != '{' && raw.charAt(0) != '[') {
                        int scheme = raw.indexOf("://");
                        if (scheme >= 0) {
                            int[] stops = new int[3];
                            String rest = raw.substring(scheme + 3);
                            int end = rest.length();
                            stops[0] = rest.indexOf('?');
                            stops[1] = rest.indexOf('#');
                            stops[2] = rest.indexOf('/');
                            for (int index = 0; index < 3; index++) {
                                int stop = stops[index];
                                if (stop >= 0 && stop < end) {
                                    end = stop;
                                }
                            }

                            String authority = rest.substring(0, end);
                            // Everything up to the last '@' is user info and is dropped.
                            int at = authority.lastIndexOf('@');
                            if (at >= 0) {
                                authority = authority.substring(at + 1);
                            }

                            // A bracketed IPv6 literal keeps only the text inside the brackets, so
                            // "[::1]:443" gives "::1".
                            if (authority.startsWith("[")) {
                                int close = authority.indexOf(']');
                                if (close > 0) {
                                    host = authority.substring(1, close);
                                }
                            } else {
                                // The port is cut at the last colon, but only when it is not at
                                // index 0.
                                int port = authority.lastIndexOf(':');
                                host = (port > 0 ? authority.substring(0, port) : authority).trim();
                            }
                        }
                    } else {
                        // The address is searched only after the "vnext" key, or failing that
                        // "servers", so unrelated "address" keys earlier in the config are
                        // skipped.
                        int section = raw.indexOf("\"vnext\"");
                        if (section < 0) {
                            section = raw.indexOf("\"servers\"");
                        }

                        if (section >= 0) {
                            host = extractJsonString(section, raw, "\"address\"");
                            if (host.length() == 0) {
                                host = extractJsonString(section, raw, "\"host\"");
                            }
                        }
                    }
                }
            }

            // имя хоста (не IPv4 и не IPv6) — берём из кэша или запускаем фоновый резолв
            if (host.length() != 0 && host.indexOf(':') < 0) {
                // Hosts with a colon (IPv6) skip this block. The scan treats digits with exactly
                // three dots as an IPv4 literal. Any other name goes through the cache, e.g.
                // "10.0.0" (two dots) does too.
                int dots = 0;
                boolean literal = true;
                for (int pos = 0; pos < host.length(); pos++) {
                    char ch = host.charAt(pos);
                    if (ch == '.') {
                        dots++;
                    } else if (ch < '0' || ch > '9') {
                        literal = false;
                        break;
                    }
                }

                if (!literal || dots != 3) {
                    boolean lookupNeeded;
                    // Inserting "" before the lookup thread starts marks the name as in progress.
                    // Later builds then find a non-null entry and do not start another thread for
                    // it.
                    synchronized (dnsCache) {
                        String cached = (String) dnsCache.get(host);
                        if (cached != null) {
                            if (cached.length() != 0) {
                                host = cached;
                            }
                            lookupNeeded = false;
                        } else {
                            dnsCache.put(host, "");
                            lookupNeeded = true;
                        }
                    }

                    if (lookupNeeded) {
                        // Daemon thread, so a pending lookup does not keep the process alive. It
                        // receives the state and context passed to this build.
                        Thread thread = new Thread(new DnsLookupTask(state, context, host), "vupen-notif-dns");
                        thread.setDaemon(true);
                        thread.start();
                    }
                }
            }
        }

        // трафик приложения с начала текущей сессии
        long traffic;
        // Traffic is counted only for connected or degraded sessions with a known start. Other
        // states show "—".
        if ((state == 1 || state == 4) && start > 0L) {
            long total = 0L;
            try {
                int uid = android.os.Process.myUid();
                long txBytes = TrafficStats.getUidTxBytes(uid);
                long rxBytes = TrafficStats.getUidRxBytes(uid);
                // Negative counters (unsupported) are treated as 0. A thrown error leaves total at
                // 0.
                total = (txBytes < 0L ? 0L : txBytes) + (rxBytes < 0L ? 0L : rxBytes);
            } catch (Throwable ignored) {
            }

            // The baseline is re-taken on a new session or when the counter drops below it.
            // Example: baseline 5,000,000 and total later 5,600,000 gives 600,000 bytes, shown as
            // "586 КБ".
            if (connectedSince != start || total < trafficBaseline) {
                connectedSince = start;
                trafficBaseline = total;
            }

            traffic = total - trafficBaseline;
            if (traffic < 0L) {
                traffic = 0L;
            }
        } else {
            traffic = 0L;
        }

        // Tapping the body opens the main activity without a nav target (request code 0).
        PendingIntent contentIntent = buildNavIntent(0, context, null);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            builder = ChannelHelper.newBuilder(context);
        } else {
            builder = new Notification.Builder(context);
        }

        // Small icon falls back to the platform lock icon when the drawable resource is missing.
        int iconId = context.getResources().getIdentifier("ic_vupen_qs_onion", "drawable", context.getPackageName());
        builder.setSmallIcon(iconId != 0 ? iconId : android.R.drawable.ic_lock_lock);
        builder.setContentTitle(buildTitle(state, context, country));
        builder.setContentText(buildSubtitle(context, state, host, status, false));
        builder.setContentIntent(contentIntent);
        builder.setOngoing(true);
        // Ongoing, alert-once and without a timestamp, so the frequent rebuilds replace the
        // notification silently.
        builder.setOnlyAlertOnce(true);
        builder.setShowWhen(false);
        builder.setCategory("service");
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        // One fixed ARGB accent color per state. States 2 and 3 share the last one. The same color
        // fills the avatar's status dot.
        int color;
        if (state == 1) {
            color = -14498466;
        } else if (state == 0) {
            color = -12877066;
        } else if (state == 4) {
            color = -680437;
        } else {
            color = -1096636;
        }

        builder.setColor(color);

        // иконка приложения с цветной точкой состояния
        Bitmap avatar;
        // Any failure while loading or drawing the app icon leaves avatar null, and bindViews then
        // uses the drawable fallback.
        try {
            Drawable appIcon = context.getApplicationInfo().loadIcon(context.getPackageManager());
            if (appIcon != null) {
                float density = context.getResources().getDisplayMetrics().density;
                // The avatar is a 44 dp square with a 7 dp status dot centred 7 dp from the
                // bottom-right corner, on a ring 2 dp wider. Example: at density 2 it is 88 px,
                // the dot radius is 14 and the centre (74, 74), with a ring radius of 18.
                int size = Math.round(44 * density);
                avatar = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(avatar);
                appIcon.setBounds(0, 0, size, size);
                appIcon.draw(canvas);
                Paint paint = new Paint(1);
                float radius = Math.round(7 * context.getResources().getDisplayMetrics().density);
                float center = size - radius;
                paint.setColor(-15854823);
                canvas.drawCircle(center, center, Math.round(2 * context.getResources().getDisplayMetrics().density) + radius, paint);
                paint.setColor(color);
                canvas.drawCircle(center, center, radius, paint);
            } else {
                avatar = null;
            }
        } catch (Throwable ignored) {
            avatar = null;
        }

        RemoteViews smallViews = new RemoteViews(context.getPackageName(), context.getResources().getIdentifier("vupen_notif_small", "layout", context.getPackageName()));
        RemoteViews bigViews = new RemoteViews(context.getPackageName(), context.getResources().getIdentifier("vupen_notif_big", "layout", context.getPackageName()));
        bindViews(context, smallViews, state, country, host, status, false, avatar);
        bindViews(context, bigViews, state, country, host, status, true, avatar);
        boolean degraded;
        if (state == 4) {
            degraded = true;
        } else {
            degraded = false;
        }

        // The expanded view's first chip shows the country, or "—" if none. It is struck through
        // and recoloured when degraded.
        int chipId = context.getResources().getIdentifier("vupen_n_chip1_value", "id", context.getPackageName());
        String chipText = country;
        if (country.length() == 0) {
            chipText = "—";
        }

        bigViews.setTextViewText(chipId, strikeIf(chipText, degraded));
        int chipColor;
        if (degraded) {
            chipColor = -9734524;
        } else {
            chipColor = -1643792;
        }

        bigViews.setTextColor(chipId, chipColor);
        int timerId = context.getResources().getIdentifier("vupen_n_chip2_timer", "id", context.getPackageName());
        int timerValueId = context.getResources().getIdentifier("vupen_n_chip2_value", "id", context.getPackageName());
        // Chronometer base is elapsedRealtime minus the session age, so it counts up from the
        // wall-clock start. Example: a session started 90 s ago shows 01:30.
        if ((state == 1 || state == 4) && start > 0L) {
            bigViews.setChronometer(timerId, SystemClock.elapsedRealtime() - (System.currentTimeMillis() - start), null, true);
            bigViews.setViewVisibility(timerId, View.VISIBLE);
            bigViews.setViewVisibility(timerValueId, View.GONE);
        } else {
            // Without a running session, the chronometer is stopped and hidden, and a static "—"
            // is shown instead.
            bigViews.setChronometer(timerId, SystemClock.elapsedRealtime(), null, false);
            bigViews.setViewVisibility(timerId, View.GONE);
            bigViews.setViewVisibility(timerValueId, View.VISIBLE);
            bigViews.setTextViewText(timerValueId, "—");
        }

        int trafficId = context.getResources().getIdentifier("vupen_n_chip3_value", "id", context.getPackageName());
        String trafficText = "—";
        if (state == 1 || state == 4) {
            // The byte count is divided by 1024 at each step up to GB. Example: 1536 gives 1.5 and
            // "1,5 КБ".
            if (traffic < 1024L) {
                trafficText = traffic + " Б";
            } else {
                double amount = traffic / 1024.0D;
                if (amount < 1024.0D) {
                    trafficText = formatDecimal(amount) + " КБ";
                } else {
                    amount /= 1024.0D;
                    if (amount < 1024.0D) {
                        trafficText = formatDecimal(amount) + " МБ";
                    } else {
                        trafficText = formatDecimal(amount / 1024.0D) + " ГБ";
                    }
                }
            }
        }

        bigViews.setTextViewText(trafficId, strikeIf(trafficText, degraded));
        if (degraded) {
            chipColor = -9734524;
        } else {
            chipColor = -1643792;
        }

        bigViews.setTextColor(trafficId, chipColor);
        boolean activeRow;
        // Connecting, connected and degraded show the active button row. Error and inactive show
        // the idle row.
        if (state == 1 || state == 0 || state == 4) {
            activeRow = true;
        } else {
            activeRow = false;
        }

        bigViews.setViewVisibility(context.getResources().getIdentifier("vupen_n_row_active", "id", context.getPackageName()), activeRow ? View.VISIBLE : View.GONE);
        bigViews.setViewVisibility(context.getResources().getIdentifier("vupen_n_row_idle", "id", context.getPackageName()), activeRow ? View.GONE : View.VISIBLE);
        // The main button's label is the disconnect string in every state.
        bigViews.setTextViewText(context.getResources().getIdentifier("vupen_n_btn_main_text", "id", context.getPackageName()), getStringResource(context, "vupen_n_btn_disconnect"));

        builder.setCustomContentView(smallViews);
        // Chip taps open the "servers" and "stats" targets. Each PendingIntent has its own request
        // code (11, 13, 14, 16, plus 10 for the service and 12 for the broadcast).
        int viewId = context.getResources().getIdentifier("vupen_n_chip1", "id", context.getPackageName());
        bigViews.setOnClickPendingIntent(viewId, buildNavIntent(11, context, "servers"));
        viewId = context.getResources().getIdentifier("vupen_n_chip3", "id", context.getPackageName());
        bigViews.setOnClickPendingIntent(viewId, buildNavIntent(13, context, "stats"));
        viewId = context.getResources().getIdentifier("vupen_n_btn_main", "id", context.getPackageName());
        // The main button sends the stop action straight to the VPN service rather than opening
        // the activity.
        Intent stopIntent = new Intent(context, VupenVpnService.class);
        stopIntent.setAction("vupen.action.STOP_VPN");
        bigViews.setOnClickPendingIntent(viewId, PendingIntent.getService(context, 10, stopIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        viewId = context.getResources().getIdentifier("vupen_n_btn_alt", "id", context.getPackageName());
        bigViews.setOnClickPendingIntent(viewId, buildNavIntent(14, context, "open"));
        viewId = context.getResources().getIdentifier("vupen_n_split_last", "id", context.getPackageName());
        // The split button's toggle action goes to a broadcast receiver.
        Intent toggleIntent = new Intent(context, VupenNotifyReceiver.class);
        toggleIntent.setAction("vupen.action.NOTIF_TOGGLE");
        bigViews.setOnClickPendingIntent(viewId, PendingIntent.getBroadcast(context, 12, toggleIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        viewId = context.getResources().getIdentifier("vupen_n_split_auto", "id", context.getPackageName());
        Intent autoIntent = new Intent(context, MainActivity.class);
        autoIntent.setAction(Intent.ACTION_VIEW);
        autoIntent.setData(Uri.parse("vupen://autoconnect"));
        autoIntent.putExtra("vupen_notification_nav", "auto");
        autoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        bigViews.setOnClickPendingIntent(viewId, PendingIntent.getActivity(context, 16, autoIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // The decorated style keeps the system header around both custom layouts.
        builder.setStyle(new Notification.DecoratedCustomViewStyle());
        builder.setCustomBigContentView(bigViews);
        Notification notification = builder.build();
        // Only connected and degraded states keep refreshing. Every other state cancels the tick
        // and clears per-session state through reset().
        if (state != 1 && state != 4) {
            reset();
        } else {
            NotificationState.active = true;
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }

            // removeCallbacks before postDelayed ensures each build leaves at most one pending
            // tick, 5000 ms later.
            if (tickTask == null) {
                tickTask = new NotificationUpdateTask(0);
            }

            handler.removeCallbacks(tickTask);
            handler.postDelayed(tickTask, 5000L);
        }

        return notification;
    }

    /**
     * Looks up a two-letter code, case-insensitively, in the code column of the triples and
     * returns the Russian name. Any other length or an unknown code gives "".
     */
    public static String countryName(String code) {
        if (code == null || code.length() != 2) {
            return "";
        } else {
            String upper = code.toUpperCase();

            // The index + 2 bound only visits complete triples.
            for (int index = 0; index + 2 < countryTable.length; index += 3) {
                if (countryTable[index].equals(upper)) {
                    return countryTable[index + 1];
                }
            }

            return "";
        }
    }

    /**
     * Formats with a comma and one decimal below 100, and as a rounded integer from 100 up.
     */
    public static String formatDecimal(double value) {
        long whole = (long) value;
        if (value >= 100.0D) {
            return String.valueOf(Math.round(value));
        } else {
            // A tenth that rounds to 10 carries into the whole part. Example: 9.96 gives whole 9
            // and tenth 10, so it becomes "10,0".
            long tenth = Math.round((value - (double) whole) * 10.0D);
            if (tenth >= 10L) {
                tenth = 0L;
                whole = whole + 1L;
            }

            return whole + "," + tenth;
        }
    }

    /**
     * Posts the inactive, last-tunnel notification under id 10042 when no session is running.
     */
    public static void showIdleNotification(Context context) {
        Context appContext = context.getApplicationContext();
        // Stops the tick first so a pending refresh cannot overwrite the idle notification with a
        // connected one.
        reset();
        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(10042, buildFromLastTunnel(appContext));
        }
    }

    /**
     * Returns the text unchanged unless strike is set. Null or empty text is also returned as is,
     * so no zero-length span is applied.
     */
    public static CharSequence strikeIf(String text, boolean strike) {
        if (!strike) {
            return text;
        } else if (text != null && text.length() != 0) {
            SpannableString spannable = new SpannableString(text);
            spannable.setSpan(new StrikethroughSpan(), 0, spannable.length(), 33);
            return spannable;
        } else {
            return text;
        }
    }

    /**
     * Cancels the pending tick and clears all per-connection state, so the next connected build
     * starts a new traffic baseline and no exit IP.
     */
    public static void reset() {
        NotificationState.active = false;
        if (handler != null && tickTask != null) {
            handler.removeCallbacks(tickTask);
        }

        // handler and tickTask are kept so later connected builds can reuse them.
        service = null;
        degradeCount = 0;
        tickCount = 0;
        connectedSince = -1L;
        trafficBaseline = 0L;
        exitIp = "";
    }

    /**
     * Looks up a string resource by name, giving "" when it is missing instead of throwing.
     */
    public static String getStringResource(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }

    /**
     * Picks the second text line for a state. big selects the expanded variant, which shows
     * details (error status or host) where the compact one shows a generic string.
     */
    public static String buildSubtitle(Context context, int state, String host, String status, boolean big) {
        String subtitle;
        // Degraded shows the same text in both views.
        if (state == 4) {
            subtitle = getStringResource(context, "vupen_n_sub_degraded");
        } else if (!big) {
            if (state == 0) {
                subtitle = getStringResource(context, "vupen_n_sub_connecting");
            } else if (state != 2 && state != 3) {
                if (exitIp.length() > 0) {
                    subtitle = exitIp;
                } else {
                    subtitle = getStringResource(context, "vupen_n_sub_connected");
                }
            } else {
                subtitle = getStringResource(context, "vupen_n_sub_error");
            }
        } else if (state == 2) {
            if (status != null && status.length() != 0) {
                subtitle = status;
            } else {
                subtitle = getStringResource(context, "vupen_n_sub_error");
            }
        } else if (host.length() > 0) {
            subtitle = host;
        } else if (state == 3) {
            subtitle = getStringResource(context, "vupen_n_sub_error");
        } else if (state == 0) {
            subtitle = getStringResource(context, "vupen_n_sub_connecting");
        } else {
            subtitle = getStringResource(context, "vupen_n_sub_connected");
        }

        return subtitle;
    }

    /**
     * Title for a state. Connecting, error/inactive and degraded each have fixed strings.
     * Connected gets its string followed by a flag emoji when the country matches a table entry.
     */
    public static String buildTitle(int state, Context context, String country) {
        if (state == 0) {
            return getStringResource(context, "vupen_n_state_connecting");
        } else if (state != 2 && state != 3) {
            if (state == 4) {
                return getStringResource(context, "vupen_n_state_degraded");
            } else {
                String flag = "";
                if (country.length() != 0) {
                    String lower = country.toLowerCase();
                    for (int index = 0; index + 2 < countryTable.length; index += 3) {
                        // The first matching triple wins, by exact code or by the lowercased label
                        // containing the Russian or English name. For labels from countryName the
                        // Russian name is what matches.
                        if (lower.equals(countryTable[index].toLowerCase()) || lower.contains(countryTable[index + 1].toLowerCase()) || lower.contains(countryTable[index + 2])) {
                            // флаг-эмодзи: буквы кода страны сдвигаются в regional indicator symbols
                            String code = countryTable[index];
                            StringBuilder builder = new StringBuilder();
                            for (int pos = 0; pos < code.length(); pos++) {
                                // Example: "DE" gives code points 127465 and 127466, the two
                                // regional indicators that render as one flag.
                                builder.appendCodePoint(code.charAt(pos) + 127397);
                            }
                            flag = builder.toString();
                            break;
                        }
                    }
                }

                String connected = getStringResource(context, "vupen_n_state_connected");
                if (flag.length() == 0) {
                    return connected;
                } else {
                    return connected + " " + flag;
                }
            }
        } else {
            return getStringResource(context, "vupen_n_state_error");
        }
    }
}
