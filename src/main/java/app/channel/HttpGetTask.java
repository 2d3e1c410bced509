/*
 * Runs a GET through MainActivity.httpRequest on the thread that runs this task. The returned map
 * is posted to the main looper through ResultDeliveryTask kind 2, so the callback's success runs
 * there.
 */
package app.channel;

import reply.ChannelResult;
import android.os.Handler;
import android.os.Looper;

import com.example.vupen_vpn.MainActivity;

import java.util.Map;

public final class HttpGetTask implements Runnable {
    public final MainActivity activity;
    public final String url;
    public final Map headers;
    public final boolean bypassTunnel;
    public final boolean viaLoopbackSocks;
    /**
     * Both timeouts go to httpRequest unchanged; their units and limits are set there.
     */
    public final int connectTimeout;
    public final int readTimeout;
    public final ChannelResult callback;

    public HttpGetTask(MainActivity activity, String url, Map headers, boolean bypassTunnel, boolean viaLoopbackSocks, int connectTimeout, int readTimeout, ChannelResult channelResult) {
        this.activity = activity;
        this.url = url;
        this.headers = headers;
        this.bypassTunnel = bypassTunnel;
        this.viaLoopbackSocks = viaLoopbackSocks;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.callback = channelResult;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        ChannelResult channelResult = this.callback;
        // GET sends no body, so the body slot is null. The viaLoopbackSocks field is passed through
        // unchanged.
        Map mapHttpRequest = mainActivity.httpRequest(this.url, "GET", null, this.headers, this.bypassTunnel, this.viaLoopbackSocks, this.connectTimeout, this.readTimeout);
        // Kind 2 calls success with the map, like every other kind of ResultDeliveryTask.
        new Handler(Looper.getMainLooper()).post(new ResultDeliveryTask(channelResult, mapHttpRequest, 2));
    }
}
