/*
 * run blocks on InetAddress.getByName, so it belongs on a worker thread. The cache write happens
 * under the map's own lock, and the rebuild is posted to the main looper. A failed lookup returns
 * before touching either the cache or the notification.
 */
package dns;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import channel.NotificationState;

import java.net.InetAddress;

/**
 * Resolves a server host name for the notification off the main thread. The address goes into
 * NotificationState.dnsCache (a failed lookup leaves the empty entry), and the posted notification
 * is rebuilt so it shows the address.
 */
public final class DnsLookupTask implements Runnable {
    public final Context context;
    public final String host;

    public DnsLookupTask(int state, Context context, String host) {
        this.context = context;
        this.host = host;
    }

    @Override
    public void run() {
        String address;
        try {
            // A literal IP address comes back without any lookup. A host name is resolved, and the
            // first address found is kept as text.
            address = InetAddress.getByName(host).getHostAddress();
        } catch (Throwable ignored) {
            return;
        }
        synchronized (NotificationState.dnsCache) {
            NotificationState.dnsCache.put(host, address);
        }
        // Rebuilt on the main thread, so the build that started this lookup is posted first.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                // Only a tunnel notification that is still showing is rebuilt, from its stored
                // fields; other states (the state argument) take the address on their next build.
                Service service = NotificationState.service;
                if (service != null && NotificationState.active) {
                    NotificationManager manager = (NotificationManager) context.getSystemService("notification");
                    // notify with the same id 10042 replaces the notification already shown under
                    // that id rather than adding a second one.
                    manager.notify(10042, NotificationState.buildForService(service, NotificationState.statusText, NotificationState.location, NotificationState.serverConfig, NotificationState.sessionStart));
                }
            } catch (Throwable ignored) {
            }
        });
    }
}
