package vpn;

import com.example.vupen_vpn.MainActivity;

import java.util.function.Supplier;

/**
 * Measures the delay to url through the active tunnel's config with a GET (in ms).
 */
public final class MeasureCoreDelayTask implements Supplier<Long> {
    public final String configJson;
    public final String url;
    public final int timeoutSec;

    // The activity is not needed: measureDelay is static.
    public MeasureCoreDelayTask(MainActivity activity, String configJson, String url, int timeoutSec) {
        this.configJson = configJson;
        this.url = url;
        this.timeoutSec = timeoutSec;
    }

    @Override
    public final Long get() {
        return MainActivity.measureDelay(this.timeoutSec, this.configJson, this.url, "GET");
    }
}
