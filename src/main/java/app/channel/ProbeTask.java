/*
 * Two unrelated jobs share one worker Runnable, chosen by kind. Kind 1 uses config and request,
 * and every other kind uses context and apk. Each constructor fills only its own fields and nulls
 * the rest. Both jobs answer through handler, which the first constructor ties to the main looper
 * and the second takes from the caller.
 */
package app.channel;

import reply.ChannelResult;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.example.vupen_vpn.MainActivity;
import com.example.vupen_vpn.VupenInstallResultReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.io.ByteStreamsKt;

import libv2ray.Libv2ray;

/**
 * Kind 1 runs the core's probe of a request through an Xray config and answers its text (null when
 * the probe fails) on the main thread. Kind 2 installs an APK through a PackageInstaller session
 * whose outcome is broadcast to VupenInstallResultReceiver.
 */
public final class ProbeTask implements Runnable {
    public final int kind;
    public final ChannelResult callback;
    public final String config;
    public final String request;
    public final Context context;
    public final File apk;
    public final Handler handler;

    public ProbeTask(MainActivity activity, String config, String request, ChannelResult channelResult, int kind) {
        this.kind = kind;
        this.callback = channelResult;
        this.config = config;
        this.request = request;
        this.context = activity;
        this.apk = null;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public ProbeTask(Context context, File apk, Handler handler, ChannelResult channelResult, int kind) {
        this.kind = kind;
        this.callback = channelResult;
        this.config = null;
        this.request = null;
        this.context = context;
        this.apk = apk;
        this.handler = handler;
    }

    @Override
    public final void run() {
        if (this.kind == 1) {
            String text = null;
            try {
                // Catching Throwable rather than Exception also turns Errors raised by the core
                // call into a null answer.
                text = Libv2ray.tspuConfigProbe(this.config, this.request);
            } catch (Throwable unused) {
                // As with the raw probe, a failed probe is answered as null.
            }
            this.handler.post(new StringResultTask(this.callback, text, 2));
            return;
        }
        try {
            PackageInstaller installer = this.context.getPackageManager().getPackageInstaller();
            // The session id also serves as the PendingIntent request code, so two installs in
            // flight get distinct broadcast intents rather than one updated intent.
            int sessionId = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream in = new FileInputStream(this.apk);
                     OutputStream out = session.openWrite("base.apk", 0, this.apk.length())) {
                    ByteStreamsKt.copyTo(in, out, 65536);
                    // fsync forces the written bytes to storage before the stream closes and the
                    // session is committed.
                    session.fsync(out);
                }
                Intent intent = new Intent(this.context, VupenInstallResultReceiver.class);
                // From API 31 the intent must be mutable, so that the installer can add its status extras.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, sessionId, intent, flags);
                session.commit(pendingIntent.getIntentSender());
            }
            // true means the session was committed; the outcome arrives later at the receiver.
            this.handler.post(new ResultDeliveryTask(this.callback, Boolean.TRUE, 5));
        } catch (Exception e) {
            // Any failure before commit, such as an unreadable APK, is reported instead of true,
            // even if a session was already created.
            this.handler.post(new ErrorReportTask(this.callback, e, 1));
        }
    }
}
