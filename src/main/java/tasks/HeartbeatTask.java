/*
 * run only calls ServiceController.refreshQsTile with the stored context, so it can be posted any
 * number of times.
 */
package tasks;

import android.content.Context;

import app.channel.ServiceController;

/** Brings the status surfaces (the quick-settings tile) in line with the VPN state. */
public final class HeartbeatTask implements Runnable {
    public final int kind;
    public final Context context;

    public HeartbeatTask(int kind, Context context) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public void run() {
        ServiceController.refreshQsTile(context);
    }
}
