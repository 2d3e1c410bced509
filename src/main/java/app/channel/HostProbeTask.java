/*
 * Checks whether a TCP connection to host:port can be opened, and posts a result map to the main
 * looper through ResultDeliveryTask kind 1. Invalid input gives mode "offline" with error "host".
 * When MainActivity finds an underlying network, the host is resolved on that network and each
 * address is pinged with a socket from its factory, labelled "direct". Without such a network,
 * tcpPing runs with a null socket, labelled "tunneled". Each branch assigns map before the
 * labelled block ends, so one map is posted per run.
 */
package app.channel;

import reply.ChannelResult;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import com.example.vupen_vpn.MainActivity;

import java.net.InetAddress;
import java.net.Socket;
import java.util.Map;

import javax.net.SocketFactory;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public final class HostProbeTask implements Runnable {
    public final MainActivity activity;
    public final String host;
    public final int port;
    public final int timeout;
    public final ChannelResult callback;

    public HostProbeTask(MainActivity mainActivity, String host, int port, int timeout, ChannelResult callback) {
        this.activity = mainActivity;
        this.host = host;
        this.port = port;
        this.timeout = timeout;
        this.callback = callback;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        String host = this.host;
        Map map;
        probe: {
            int port;
            // The host must not be blank and the port must lie in 1..65535. For example, port 0 or
            // 70000 goes to the offline branch.
            if (!StringsKt.isBlank(host) && (port = this.port) > 0 && port <= 65535) {
                Network networkFindUnderlyingNetwork = mainActivity.findUnderlyingNetwork();
                int timeout = this.timeout;
                if (networkFindUnderlyingNetwork != null) {
                    try {
                        // Resolution goes through the Network object, so it uses that network's
                        // DNS rather than the process default.
                        InetAddress[] allByName = networkFindUnderlyingNetwork.getAllByName(host);
                        // An empty address list is reported as error "dns", and no ping is
                        // attempted.
                        if (allByName.length == 0) {
                            map = MapsKt.mapOf(new Pair("mode", "direct"), new Pair("error", "dns"));
                        } else {
                            SocketFactory socketFactory = networkFindUnderlyingNetwork.getSocketFactory();
                            // This fallback error is kept when no address's ping reports a String
                            // error.
                            String str3 = "no_reply";
                            // Try each resolved address until one answers; otherwise report the last error seen.
                            for (InetAddress inetAddress : allByName) {
                                Socket socket = socketFactory.createSocket();
                                String hostAddress = inetAddress.getHostAddress();
                                // The numeric address is preferred; the original host name is used
                                // only when getHostAddress returns null.
                                if (hostAddress == null) {
                                    hostAddress = host;
                                }
                                map = MainActivity.tcpPing(socket, hostAddress, port, timeout, "direct");
                                // A map containing "ms" counts as a success. Breaking out of probe
                                // posts that map as is and skips the summary map below.
                                if (map.get("ms") != null) {
                                    break probe;
                                }
                                Object obj = map.get("error");
                                String str2;
                                if (obj instanceof String) {
                                    str2 = (String) obj;
                                } else {
                                    str2 = null;
                                }
                                // Only non-null String errors overwrite the fallback. If address A
                                // reports an error and address B reports none, A's error is the
                                // one reported.
                                if (str2 != null) {
                                    str3 = str2;
                                }
                            }
                            // The summary keeps only the mode and the last error; any other keys
                            // from the per-address maps are dropped.
                            map = MapsKt.mapOf(new Pair("mode", "direct"), new Pair("error", str3));
                        }
                    } catch (Exception e) {
                        Pair[] pairArr = new Pair[2];
                        pairArr[0] = new Pair("mode", "direct");
                        String error = MainActivity.classifyError(e);
                        pairArr[1] = new Pair("error", error);
                        map = MapsKt.mapOf(pairArr);
                    }
                } else {
                    map = MainActivity.tcpPing(null, host, port, timeout, "tunneled");
                }
            } else {
                map = MapsKt.mapOf(new Pair("mode", "offline"), new Pair("error", "host"));
            }
        }
        new Handler(Looper.getMainLooper()).post(new ResultDeliveryTask(this.callback, map, 1));
    }
}
