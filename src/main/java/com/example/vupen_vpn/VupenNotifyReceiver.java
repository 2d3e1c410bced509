package com.example.vupen_vpn;

import app.channel.ServiceController;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Handles taps on the "Connect / Disconnect" action of the notification
 * and toggles the VPN through {@link ServiceController}.
 */
public final class VupenNotifyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = (intent != null) ? intent.getAction() : null;
        // A null intent or any other action is ignored. Only this exact action string toggles.
        if (!"vupen.action.NOTIF_TOGGLE".equals(action)) return;

        // Throwable is caught so that a failing toggle is logged instead of crashing the receiver.
        try {
            ServiceController.toggleVpn(context);
        } catch (Throwable t) {
            Log.e("VupenNotifyReceiver", "toggle failed", t);
        }
    }
}
