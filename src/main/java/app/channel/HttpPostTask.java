package app.channel;

import reply.ChannelResult;
import android.os.Handler;
import android.os.Looper;

import com.example.vupen_vpn.MainActivity;

import java.util.Map;

/**
 * Runs a POST through the activity's httpRequest and hands the result map to the callback on the
 * main thread.
 */
public final class HttpPostTask implements Runnable {
    public final MainActivity activity;
    public final String url;
    public final String body;
    public final Map headers;
    public final boolean followRedirects;
    public final int connectTimeout;
    public final int readTimeout;
    public final ChannelResult callback;

    public HttpPostTask(MainActivity activity, String str, String str2, Map map, boolean z9, int i10, int i11, ChannelResult channelResult) {
        this.activity = activity;
        this.url = str;
        this.body = str2;
        this.headers = map;
        this.followRedirects = z9;
        this.connectTimeout = i10;
        this.readTimeout = i11;
        this.callback = channelResult;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        ChannelResult channelResult = this.callback;
        // Unlike HttpGetTask, the proxy argument is always false here.
        Map mapHttpRequest = mainActivity.httpRequest(this.url, "POST", this.body, this.headers, this.followRedirects, false, this.connectTimeout, this.readTimeout);
        new Handler(Looper.getMainLooper()).post(new ResultDeliveryTask(channelResult, mapHttpRequest, 0));
    }
}
