/*
 * Runs a foreground service that keeps an ongoing low-priority notification, titled from the
 * "title" extra, visible while Smart Connect is active. Each start command either stops the
 * service (null intent or the stop action) or posts the notification under the fixed id 10043 and
 * enters the foreground. The static running flag reflects that outcome for other code.
 * ServiceController.notifySmartConnectDone is told true or false depending on whether the
 * foreground start succeeded or threw.
 */
package com.example.vupen_vpn;

import app.channel.ServiceController;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/**
 * Foreground service for Smart Connect. It shows an ongoing notification
 * while running and reports the start result to {@link ServiceController}.
 */
public final class VupenSmartConnectService extends Service {
  private static final String ACTION_STOP = "com.example.vupen_vpn.SMART_CONNECT_STOP";

  /**
   * Set true only after a successful foreground start and cleared on every stop path and in
   * onDestroy; volatile so readers on other threads see the latest value.
   */
  public static volatile boolean running = false;

  public static volatile Function1 connectionMonitor;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The system restarts a START_STICKY service with a null intent after killing it; with no
    // extras to rebuild the notification, the service stops instead.
    if (intent == null) {
      running = false;
      stopSelf(startId);
      return START_NOT_STICKY;
    }

    String action = intent.getAction();
    if (ACTION_STOP.equals(action)) {
      running = false;
      // Removes the notification along with leaving the foreground, then stops the whole service.
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
      return START_NOT_STICKY;
    }

    // Trimmed title; a missing or blank one falls back to the app name.
    String title = intent.getStringExtra("title");
    // Example: "  Home  " becomes "Home", while a missing or all-blank title becomes "" and then
    // falls back below.
    title = title != null ? StringsKt.trim(title).toString() : "";
    if (title.isEmpty()) {
      title = "Vupen VPN";
    }

    // Notification channels exist only from API 26; the builder below refers to this channel id,
    // so it is created once if absent.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm = getSystemService(NotificationManager.class);
      if (nm != null && nm.getNotificationChannel("vupen_smart_connect") == null) {
        nm.createNotificationChannel(new NotificationChannel("vupen_smart_connect", "Smart Connect", NotificationManager.IMPORTANCE_LOW));
      }
    }

    // The launch intent is null when the package has no launcher activity; the notification then
    // has no tap action.
    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    PendingIntent openApp = null;
    if (launch != null) {
      openApp = PendingIntent.getActivity(
          this,
          0,
          launch,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    Notification notif = new NotificationCompat.Builder(this, "vupen_smart_connect")
        .setSmallIcon(android.R.drawable.ic_lock_lock)
        .setContentTitle(title)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setContentIntent(openApp)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .build();

    // The special-use type is passed only on API 34 and later; earlier releases get 0, meaning no
    // declared type.
    int fgs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        : 0;
    // Any exception from the foreground start is reported as false and the service stops, so
    // callers are never left waiting.
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        ServiceCompat.startForeground(this, 10043, notif, fgs);
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ServiceCompat.startForeground(this, 10043, notif, fgs);
      } else {
        startForeground(10043, notif);
      }
      running = true;
      ServiceController.notifySmartConnectDone(true);
      // START_STICKY asks the system to recreate the service if killed; that recreation reaches
      // the null-intent branch above.
      return START_STICKY;
    } catch (Exception e) {
      running = false;
      ServiceController.notifySmartConnectDone(false);
      stopSelf();
      return START_NOT_STICKY;
    }
  }

  @Override
  public void onDestroy() {
    running = false;
    super.onDestroy();
  }
}
