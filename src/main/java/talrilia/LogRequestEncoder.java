package talrilia;

import java.io.IOException;

/** Writes the "logRequest" field of a log request. */
public final class LogRequestEncoder implements r2.d_2 {
    public static final LogRequestEncoder LOG_REQUEST_INSTANCE = new LogRequestEncoder();
    public static final r2.c_2 LOG_REQUEST_DESCRIPTOR = r2.c_2.c("logRequest");

    @Override
    public final void a(Object value, Object target) throws IOException {
        // The value must be a LogRequest backed by LogRequestData, or the casts throw
        // ClassCastException.
        LogRequest logRequest = (LogRequest) value;
        r2.e context = (r2.e) target;
        // Only the logRequests list is written, under the "logRequest" name.
        context.e(LOG_REQUEST_DESCRIPTOR, ((LogRequestData) logRequest).logRequests);
    }
}
