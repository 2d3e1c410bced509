package app.channel;

import reply.ChannelResult;
import android.os.Handler;
import android.os.Looper;

import com.example.vupen_vpn.MainActivity;

import java.util.Map;

/**
 * Runs a GET through the activity's httpRequest on the current thread and hands the result map to
 * the callback on the main thread.
 */
public final class HttpGetTask implements Runnable {
    public final MainActivity activity;
    public final String url;
    public final Map headers;
    public final boolean followRedirects;
    public final boolean useProxy;
    public final int connectTimeout;
    public final int readTimeout;
    public final ChannelResult callback;

    public HttpGetTask(MainActivity activity, String str, Map map, boolean z9, boolean z10, int i10, int i11, ChannelResult channelResult) {
        this.activity = activity;
        this.url = str;
        this.headers = map;
        this.followRedirects = z9;
        this.useProxy = z10;
        this.connectTimeout = i10;
        this.readTimeout = i11;
        this.callback = channelResult;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        ChannelResult channelResult = this.callback;
        // GET sends no body, so the body slot is null. The useProxy field is passed through
        // unchanged.
        Map mapHttpRequest = mainActivity.httpRequest(this.url, "GET", null, this.headers, this.followRedirects, this.useProxy, this.connectTimeout, this.readTimeout);
        new Handler(Looper.getMainLooper()).post(new ResultDeliveryTask(channelResult, mapHttpRequest, 2));
    }
}
