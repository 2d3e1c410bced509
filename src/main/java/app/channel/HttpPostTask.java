/*
 * Runs a POST with the given body through MainActivity.httpRequest on the calling thread, then
 * posts the returned map to the main looper through ResultDeliveryTask kind 0.
 */
package app.channel;

import reply.ChannelResult;
import android.os.Handler;
import android.os.Looper;

import com.example.vupen_vpn.MainActivity;

import java.util.Map;

public final class HttpPostTask implements Runnable {
    public final MainActivity activity;
    public final String url;
    public final String body;
    public final Map headers;
    public final boolean bypassTunnel;
    public final int connectTimeout;
    public final int readTimeout;
    public final ChannelResult callback;

    public HttpPostTask(MainActivity activity, String url, String body, Map headers, boolean bypassTunnel, int connectTimeout, int readTimeout, ChannelResult channelResult) {
        this.activity = activity;
        this.url = url;
        this.body = body;
        this.headers = headers;
        this.bypassTunnel = bypassTunnel;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.callback = channelResult;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        ChannelResult channelResult = this.callback;
        // Unlike HttpGetTask, this task always passes false in the loopback-SOCKS slot. The body
        // is forwarded as given, even when it is null.
        Map mapHttpRequest = mainActivity.httpRequest(this.url, "POST", this.body, this.headers, this.bypassTunnel, false, this.connectTimeout, this.readTimeout);
        new Handler(Looper.getMainLooper()).post(new ResultDeliveryTask(channelResult, mapHttpRequest, 0));
    }
}
