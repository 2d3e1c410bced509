/*
 * Turns the system's install-status broadcast into one of four status strings ("pending",
 * "success", "aborted", "failure") with an optional message, and forwards it to Flutter as an
 * "onInstallResult" call on the shared ServiceController.channel. A pending-user-action status
 * launches the system confirmation screen and reports "pending". The final outcome then arrives as
 * a later broadcast through the same onReceive. When no channel is set, results are dropped
 * without error.
 */
package com.example.vupen_vpn;

import app.channel.ServiceController;

import io.flutter.plugin.common.MethodChannel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Receives the PackageInstaller commit result (status broadcast).
 *
 * On STATUS_PENDING_USER_ACTION the system supplies a confirmation intent
 * (EXTRA_INTENT), which is launched so the user can confirm the update.
 * Every outcome is reported through {@link ServiceController#channel}.
 */
public final class VupenInstallResultReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // A missing status extra defaults to STATUS_FAILURE, so it lands in the default branch and
        // is reported as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);

        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION: {
                Intent confirm;
                // The typed getParcelableExtra overload exists only from API 33; older releases
                // need the untyped one.
                if (Build.VERSION.SDK_INT >= 33) {
                    confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                } else {
                    confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                }
                if (confirm == null) {
                    report("failure", "no confirmation intent");
                    return;
                }
                // A receiver's Context is not an Activity, so startActivity from it needs
                // FLAG_ACTIVITY_NEW_TASK or it throws.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    ctx.startActivity(confirm);
                    // wait for a follow-up broadcast (success/failure/aborted)
                    report("pending", null);
                } catch (Exception e) {
                    Log.e("VupenInstall", "confirm dialog launch failed", e);
                    report("failure", e.getMessage());
                }
                return;
            }
            case PackageInstaller.STATUS_SUCCESS:
                Log.i("VupenInstall", "update installed");
                report("success", null);
                return;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                Log.i("VupenInstall", "install aborted by user");
                report("aborted", null);
                return;
            default: {
                String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                Log.w("VupenInstall", "install status=" + status + " msg=" + msg);
                // With no status message, the text is "status " followed by the integer code, so a
                // caller still sees which failure occurred.
                report("failure", msg != null ? msg : ("status " + status));
            }
        }
    }

    /** Posts the result to the channel on the main thread, if a channel is set. */
    private void report(String status, String message) {
        MethodChannel ch = ServiceController.channel;
        if (ch == null) return;
        // invokeMethod has to run on the main thread, hence the post. The lambda uses the captured
        // ch, so clearing the static field afterwards does not affect a queued call. The message
        // entry may be null.
        new Handler(Looper.getMainLooper()).post(() -> ch.invokeMethod("onInstallResult", MapsKt.mapOf(new Pair("status", status), new Pair("message", message)), null));
    }
}
