/*
 * Splits channel setup into single-purpose static calls that share NotificationState.CHANNEL_ID,
 * so a builder from newBuilder posts to the channel that newChannel creates. Android ignores most
 * later sound, vibration and light changes to a registered channel. These setters therefore take
 * effect only on a channel that has not yet been registered with the NotificationManager.
 */
package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import channel.NotificationState;

/**
 * The notification channel of NotificationState, under the id VupenVpnService creates it with:
 * low importance, quiet and without a badge.
 */
public final class ChannelHelper {
    public static NotificationChannel findChannel(NotificationManager manager) {
        // Returns null when no channel with that id has been created yet.
        return manager.getNotificationChannel(NotificationState.CHANNEL_ID);
    }

    public static NotificationChannel newChannel(String name) {
        return new NotificationChannel(NotificationState.CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
    }

    public static void removeStaleChannel(NotificationManager manager) {
        // The VPN channel's id before CHANNEL_ID; deleting a channel that does not exist does nothing.
        manager.deleteNotificationChannel("vupen_vpn");
    }

    public static void setupSound(NotificationChannel channel) {
        // Passing null for both the sound and its attributes leaves the channel silent.
        channel.setSound(null, null);
    }

    public static void setupVibration(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static void setupLights(NotificationChannel channel) {
        channel.enableLights(false);
    }

    public static void setupBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static Notification.Builder newBuilder(Context context) {
        return new Notification.Builder(context, NotificationState.CHANNEL_ID);
    }
}
