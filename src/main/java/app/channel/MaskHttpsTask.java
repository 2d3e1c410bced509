/*
 * The whole probe runs on the calling thread and blocks on connect, handshake and the first read.
 * Only the finished map crosses to the main looper through ResultDeliveryTask, so callback is
 * always answered there and exactly once, whichever branch built the map.
 */
package app.channel;

import reply.ChannelResult;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import com.example.vupen_vpn.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

/**
 * Sends an HTTPS request to nodeIp:443 that presents maskHost as SNI and Host (as
 * `curl --resolve maskHost:443:nodeIp https://maskHost/` would) and posts a map with "mode" plus
 * either the time to the response's status line under "ms" or an "error" string to the main thread.
 */
public final class MaskHttpsTask implements Runnable {
    public final MainActivity activity;
    public final String maskHost;
    public final String nodeIp;
    /**
     * Serves as both the connect timeout and the read timeout. Each blocking step may wait up to
     * this long, so the total time can exceed it.
     */
    public final int timeoutMs;
    public final ChannelResult callback;

    public MaskHttpsTask(MainActivity activity, String maskHost, String nodeIp, int timeoutMs, ChannelResult callback) {
        this.activity = activity;
        this.maskHost = maskHost;
        this.nodeIp = nodeIp;
        this.timeoutMs = timeoutMs;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Map map;
        // As in HostProbeTask: blank names never reach the network, and the socket comes from the
        // underlying network ("direct") when there is one, else from the default route ("tunneled").
        if (StringsKt.isBlank(this.maskHost) || StringsKt.isBlank(this.nodeIp)) {
            map = MapsKt.mapOf(new Pair("mode", "offline"), new Pair("error", "host"));
        } else {
            Network network = this.activity.findUnderlyingNetwork();
            String mode = network != null ? "direct" : "tunneled";
            long start = System.nanoTime();
            Socket socket = null;
            try {
                socket = network != null ? network.getSocketFactory().createSocket() : new Socket();
                // The connection goes to nodeIp directly, so no lookup of maskHost takes place on
                // this path.
                socket.connect(new InetSocketAddress(this.nodeIp, 443), this.timeoutMs);
                socket.setSoTimeout(this.timeoutMs);
                // The host name given here is the one sent as SNI.
                SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, this.maskHost, 443, true);
                // socket now refers to the TLS layer, so the close in finally goes through it. The
                // autoClose argument true makes that close also release the underlying TCP socket.
                socket = tls;
                // As curl does, the certificate must name maskHost.
                SSLParameters params = tls.getSSLParameters();
                params.setEndpointIdentificationAlgorithm("HTTPS");
                tls.setSSLParameters(params);
                tls.startHandshake();
                OutputStream out = tls.getOutputStream();
                // HEAD asks only for headers, and Connection: close lets the server end the
                // stream; only the first line is read.
                out.write(("HEAD / HTTP/1.1\r\nHost: " + this.maskHost + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                String statusLine = new BufferedReader(new InputStreamReader(tls.getInputStream(), StandardCharsets.US_ASCII)).readLine();
                // Any HTTP status line counts as a reply; a closed stream or other text does not.
                if (MainActivity.parseHttpStatus(statusLine) == null) {
                    map = MapsKt.mapOf(new Pair("mode", mode), new Pair("error", "no_reply"));
                } else {
                    // Dividing nanoseconds by 1,000,000 truncates to whole milliseconds, and max
                    // with 0 keeps the value from going negative.
                    map = MapsKt.mapOf(new Pair("mode", mode), new Pair("ms", Integer.valueOf((int) Math.max(0L, (System.nanoTime() - start) / 1_000_000L))));
                }
            } catch (Exception e) {
                // Any failure, such as a timeout or a certificate that does not name maskHost,
                // keeps the mode, so the caller still learns which route was tried.
                map = MapsKt.mapOf(new Pair("mode", mode), new Pair("error", MainActivity.classifyError(e)));
            } finally {
                // Errors while closing are dropped, so they cannot replace the result already
                // chosen.
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (Exception unused) {
                }
            }
        }
        new Handler(Looper.getMainLooper()).post(new ResultDeliveryTask(this.callback, map, 4));
    }
}
