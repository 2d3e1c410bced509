/*
 * Runs one of two jobs that share the static NotificationState, chosen by mode. Mode 0 refreshes
 * the ongoing notification while the state is active. When the screen is off it reposts
 * NotificationState.tickTask after 30 seconds instead. Every sixth counted tick it starts mode 1
 * on a daemon thread. Mode 1 runs the tunnel liveness check, keeps a count of consecutive failures
 * in degradeCount, and then clears probeRunning so the next probe can start.
 */
package app.channel;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.PowerManager;

import channel.NotificationState;

public final class NotificationUpdateTask implements Runnable {
    /**
     * 0 selects the notification refresh; any other value selects the liveness probe.
     */
    public final int mode;

    public NotificationUpdateTask(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                if (NotificationState.active) {
                    Context context = NotificationState.service;
                    screenCheck: {
                        if (context != null) {
                            try {
                                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                                // A missing PowerManager, an interactive screen, or any exception
                                // while checking all let the update go ahead.
                                if (powerManager == null || powerManager.isInteractive()) {
                                    break screenCheck;
                                }
                            } catch (Throwable th) {
                                break screenCheck;
                            }
                            // Screen is off: skip this update and retry later
                            NotificationState.handler.postDelayed(NotificationState.tickTask, 30000L);
                            return;
                        }
                    }
                    // The counter starts the probe on ticks 1, 7, 13 and so on. The probeRunning flag
                    // keeps a second probe from starting while one is still running.
                    NotificationState.tickCount++;
                    // Every sixth tick, probe the tunnel on a background thread
                    if (NotificationState.tickCount % 6 == 1 && !NotificationState.probeRunning) {
                        NotificationState.probeRunning = true;
                        Thread thread = new Thread(new NotificationUpdateTask(1), "vupen-notif-probe");
                        thread.setDaemon(true);
                        thread.start();
                    }
                    Service service2 = NotificationState.service;
                    if (service2 == null) {
                        // With no service the state is marked inactive, so later ticks skip the
                        // whole update.
                        NotificationState.active = false;
                    } else {
                        try {
                            Context applicationContext = service2.getApplicationContext();
                            NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
                            if (notificationManager == null) {
                                NotificationState.active = false;
                            } else {
                                // Reusing id 10042 replaces the existing notification instead of
                                // adding a new one.
                                notificationManager.notify(10042, NotificationState.buildForService(service2, NotificationState.statusText, NotificationState.location, NotificationState.serverConfig, NotificationState.sessionStart));
                            }
                        } catch (Throwable th) {
                            // Any failure while building or posting the notification resets the
                            // whole shared state.
                            NotificationState.reset();
                        }
                    }
                }
                return;
            default:
                try {
                    // For example, three failed probes in a row leave the count at 3, and one
                    // success sets it back to 0.
                    NotificationState.degradeCount = ServiceController.isTunnelAlive() ? 0 : NotificationState.degradeCount + 1;
                    return;
                } finally {
                    // The finally block clears the flag even if the check throws; without it no
                    // tick could ever start another probe.
                    NotificationState.probeRunning = false;
                }
        }
    }
}
