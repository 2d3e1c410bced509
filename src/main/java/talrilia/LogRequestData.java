/*
 * Keeps the given list reference as is, so later changes to that list show through.
 */
package talrilia;

import java.util.List;

/** A log request: the list of requests it carries. */
public final class LogRequestData extends LogRequest {
    public final List<?> logRequests;

    public LogRequestData(List<?> logRequests) {
        this.logRequests = logRequests;
    }
}
