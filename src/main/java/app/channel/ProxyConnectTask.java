/*
 * Wraps the measurement as a Supplier so an executor-style API can run it away from the caller.
 * get forwards the fields to MainActivity.measureDelay, which takes the timeout first, and blocks
 * for as long as that call does.
 */
package app.channel;

import com.example.vupen_vpn.MainActivity;

import java.util.function.Supplier;

/**
 * Measures the delay to url through the given Xray config with the given HTTP method (in ms).
 */
public final class ProxyConnectTask implements Supplier<Long> {
    public final String configJson;
    public final String url;
    public final String method;
    /**
     * Whole seconds, unlike the millisecond timeouts of the socket probes.
     */
    public final int timeoutSec;

    // The activity is not needed: measureDelay is static.
    public ProxyConnectTask(MainActivity activity, String configJson, String url, String method, int timeoutSec) {
        this.configJson = configJson;
        this.url = url;
        this.method = method;
        this.timeoutSec = timeoutSec;
    }

    @Override
    public final Long get() {
        return MainActivity.measureDelay(this.timeoutSec, this.configJson, this.url, this.method);
    }
}
