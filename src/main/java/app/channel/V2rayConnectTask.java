/*
 * Starts a proxy connection test and blocks the calling thread until it finishes or times out,
 * then posts the outcome to the main looper. The config is the trimmed "xrayConfig" argument, or
 * one built by XrayConfigBuilder. TunnelState then checks the routing, DNS and profile data and
 * refreshes geodata before ProxyConnectTask runs on asyncExecutor. The measured delay (LongRef)
 * and error label (ObjectRef) go to DelayReplyTask kind 8. Failures outside the wait are replied
 * to as {"error": reason} through StringResultTask kind 1.
 */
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

public final class V2rayConnectTask implements Runnable {
    public final MethodCall call;
    public final String serverRaw;
    public final String routingJson;
    public final String dnsJson;
    public final String profileContextJson;
    public final MainActivity activity;
    public final String testUrl;
    public final int timeoutSec;
    public final ChannelResult callback;

    public V2rayConnectTask(MethodCall call, String serverRaw, String routingJson, String dnsJson, String profileContextJson, MainActivity activity, String testUrl, int timeoutSec, ChannelResult channelResult) {
        this.call = call;
        this.serverRaw = serverRaw;
        this.routingJson = routingJson;
        this.dnsJson = dnsJson;
        this.profileContextJson = profileContextJson;
        this.activity = activity;
        this.testUrl = testUrl;
        this.timeoutSec = timeoutSec;
        this.callback = channelResult;
    }

    @Override
    public final void run() {
        String method;
        String config;
        String trimmed;
        MethodCall call = this.call;
        ChannelResult channelResult = this.callback;
        Handler handler = new Handler(Looper.getMainLooper());
        try {
            String xrayConfig = (String) call.argument("xrayConfig");
            if (xrayConfig != null) {
                config = StringsKt.trim(xrayConfig).toString();
                // A whitespace-only config counts as absent, so "   " falls through to the
                // share-link builder.
                if (config == null || config.length() <= 0) {
                    config = null;
                }
            } else {
                config = null;
            }
            if (config == null) {
                // Without an explicit config, one is built from the server link and its routing, DNS and profile.
                config = XrayConfigBuilder.parseShareLink(this.serverRaw, this.routingJson, this.dnsJson, this.profileContextJson);
            }
            // The boolean from anyMatchesBlocked is passed unchanged to refreshGeodata, which runs
            // before the connection starts.
            boolean zAnyMatchesBlocked = TunnelState.anyMatchesBlocked(this.routingJson, this.dnsJson, this.profileContextJson, config);
            MainActivity mainActivity = this.activity;
            Context appContext = mainActivity.getApplicationContext();
            CopyOnWriteArrayList pendingFutures = mainActivity.pendingFutures;
            TunnelState.refreshGeodata(appContext, zAnyMatchesBlocked);
            String url = this.testUrl;
            // An empty testUrl uses the default probe URL. A null one throws here and is caught by
            // the outer catch as an error reply.
            if (url.length() == 0) {
                url = "https://www.gstatic.com/generate_204";
            }
            String methodArg = (String) call.argument("outboundHttpMethod");
            // Locale.ROOT keeps upper-casing independent of the device locale. A missing argument
            // gives "GET", but a whitespace-only one becomes the empty string.
            if (methodArg != null && (trimmed = StringsKt.trim(methodArg).toString()) != null) {
                method = trimmed.toUpperCase(Locale.ROOT);
            } else {
                method = "GET";
            }
            CompletableFuture completableFuture = CompletableFuture.supplyAsync(new ProxyConnectTask(mainActivity, config, url, method, this.timeoutSec), mainActivity.asyncExecutor);
            // The future stays in pendingFutures only while this thread waits; the finally below
            // removes it on every outcome.
            pendingFutures.add(completableFuture);
            Ref.LongRef longRef = new Ref.LongRef();
            // -1 means no delay was measured, and each failure branch sets it again.
            longRef.element = -1L;
            Ref.ObjectRef objectRef = new Ref.ObjectRef();
            long timeout = this.timeoutSec;
            try {
                // Allow a few extra seconds beyond the connection's own timeout.
                Object obj = completableFuture.get(timeout + 3L, TimeUnit.SECONDS);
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
                // The outer message and the cause's message are joined with a space; a missing
                // cause adds the text "null" before normalizing.
                objectRef.element = ErrorMessages.normalize(message + " " + (cause != null ? cause.getMessage() : null));
                longRef.element = -1L;
            } finally {
                mainActivity.pendingFutures.remove(completableFuture);
            }
            // On success objectRef.element is still null, and longRef holds the measured value.
            handler.post(new DelayReplyTask(longRef, channelResult, objectRef, 8));
        } catch (Exception e) {
            // Errors in the config, geodata or arguments, and unexpected exceptions from the wait,
            // are normalized and replied to as an error map.
            String reason = ErrorMessages.normalize(e.getMessage());
            handler.post(new StringResultTask(channelResult, reason, 1));
        }
    }
}
