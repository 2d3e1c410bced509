package dns;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;

import channel.NotificationState;

import java.net.InetAddress;

/**
 * Resolves a server host name for the notification off the main thread. The address goes into
 * NotificationState.dnsCache (a failed lookup leaves the empty entry), and the posted notification
 * is rebuilt so it shows the address.
 */
public final class DnsLookupTask implements Runnable {
    public final int state;
    public final Context context;
    public final String host;

    public DnsLookupTask(int state, Context context, String host) {
        this.state = state;
        this.context = context;
        this.host = host;
    }

    @Override
    public void run() {
        String address;
        try {
            address = InetAddress.getByName(host).getHostAddress();
        } catch (Throwable ignored) {
            return;
        }
        synchronized (NotificationState.dnsCache) {
            NotificationState.dnsCache.put(host, address);
        }
        try {
            // The tunnel notification is rebuilt from its stored fields while it is showing; the
            // idle one (state 3) is posted again when no tunnel notification took its place.
            Service service = NotificationState.service;
            if (service != null && NotificationState.active) {
                NotificationManager manager = (NotificationManager) context.getSystemService("notification");
                manager.notify(10042, NotificationState.buildForService(service, NotificationState.statusText, NotificationState.location, NotificationState.serverConfig, NotificationState.sessionStart));
            } else if (state == 3) {
                NotificationState.showIdleNotification(context);
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }
}
