package app.channel;

import io.flutter.plugin.common.MethodCall;

import reply.ChannelResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.example.vupen_vpn.MainActivity;

import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import channel.TunnelState;

import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

/**
 * Measures a delay through an Xray configuration and posts either the delay or -1 with an error
 * reason to the main thread.
 */
public final class V2rayConnectTask implements Runnable {
    public final MethodCall config;
    public final String tag;
    public final String address;
    public final String port;
    public final String user;
    public final MainActivity activity;
    public final String testUrl;
    public final int timeoutSec;
    public final ChannelResult callback;

    public V2rayConnectTask(MethodCall configMap, String str, String str2, String str3, String str4, MainActivity mainActivity, String str5, int i9, ChannelResult channelResult) {
        this.config = configMap;
        this.tag = str;
        this.address = str2;
        this.port = str3;
        this.user = str4;
        this.activity = mainActivity;
        this.testUrl = str5;
        this.timeoutSec = i9;
        this.callback = channelResult;
    }

    @Override
    public final void run() {
        String strA;
        String strTrim;
        String str;
        MethodCall configMap = this.config;
        ChannelResult channelResult = this.callback;
        Handler handler = new Handler(Looper.getMainLooper());
        try {
            String str2 = (String) configMap.argument("xrayConfig");
            if (str2 != null) {
                strTrim = StringsKt.trim(str2).toString();
                // An xrayConfig entry that is empty after processing counts as absent.
                if (strTrim == null || strTrim.length() <= 0) {
                    strTrim = null;
                }
            } else {
                strTrim = null;
            }
            String str3 = this.tag;
            String str4 = this.address;
            String str5 = this.port;
            String str6 = this.user;
            if (strTrim == null) {
                // Without an explicit config, one is built from the tag, address, port and user.
                strTrim = XrayConfigBuilder.parseShareLink(str3, str4, str5, str6);
            }
            boolean zAnyMatchesBlocked = TunnelState.anyMatchesBlocked(str4, str5, str6, strTrim);
            MainActivity mainActivity = this.activity;
            Context contextApplicationContext = mainActivity.getApplicationContext();
            CopyOnWriteArrayList copyOnWriteArrayList = mainActivity.pendingFutures;
            // Whether geodata refresh treats the target as blocked depends on the check just
            // above.
            TunnelState.refreshGeodata(contextApplicationContext, zAnyMatchesBlocked);
            String str7 = this.testUrl;
            // An empty test URL falls back to the generate_204 endpoint.
            if (str7.length() == 0) {
                str7 = "https://www.gstatic.com/generate_204";
            }
            String str8 = (String) configMap.argument("outboundHttpMethod");
            if (str8 != null && (str = StringsKt.trim(str8).toString()) != null) {
                // Locale.ROOT keeps the uppercase method name independent of the device language.
                // A missing method defaults to GET.
                strA = str.toUpperCase(Locale.ROOT);
            } else {
                strA = "GET";
            }
            CompletableFuture completableFuture = CompletableFuture.supplyAsync(new ProxyConnectTask(mainActivity, strTrim, str7, strA, this.timeoutSec), mainActivity.asyncExecutor);
            // The future stays in pendingFutures only while this thread waits. The finally block
            // removes it on every outcome.
            copyOnWriteArrayList.add(completableFuture);
            Ref.LongRef longRef = new Ref.LongRef();
            longRef.element = -1L;
            Ref.ObjectRef objectRef = new Ref.ObjectRef();
            long timeout = this.timeoutSec;
            try {
                // Allow a few extra seconds beyond the connection's own timeout.
                Object obj = completableFuture.get(timeout + 3L, TimeUnit.SECONDS);
                // Only a completed future sets a delay. Every failure branch resets it to -1 and
                // sets a reason.
                longRef.element = ((Number) obj).longValue();
            } catch (TimeoutException unused) {
                objectRef.element = "timeout";
                longRef.element = -1L;
            } catch (CancellationException unused2) {
                objectRef.element = "cancelled";
                longRef.element = -1L;
            } catch (InterruptedException unused3) {
                // An interrupted wait is reported the same way as a cancellation; the interrupt
                // status is restored for the executor.
                Thread.currentThread().interrupt();
                objectRef.element = "cancelled";
                longRef.element = -1L;
            } catch (ExecutionException e) {
                String message = e.getMessage();
                Throwable cause = e.getCause();
                objectRef.element = ErrorMessages.normalize(message + " " + (cause != null ? cause.getMessage() : null));
                longRef.element = -1L;
            } finally {
                mainActivity.pendingFutures.remove(completableFuture);
            }
            handler.post(new DelayReplyTask(longRef, channelResult, objectRef, 8));
        } catch (Exception e10) {
            // Failures before the wait, such as building the config or refreshing geodata, arrive
            // as a kind 1 error map.
            String strA2 = ErrorMessages.normalize(e10.getMessage());
            handler.post(new StringResultTask(channelResult, strA2, 1));
        }
    }
}
