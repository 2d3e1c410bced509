// Stand-in for the transport uploader's work scheduler (the uploader is absent here): the attempt at
// which each request is to run later; [force] replaces a request already scheduled.
package transport;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WorkScheduler {
    public final Map<TransportContext, Integer> scheduled = new ConcurrentHashMap<>();

    public void schedule(TransportContext request, int attempt, boolean force) {
        if (force) scheduled.put(request, attempt);
        else scheduled.putIfAbsent(request, attempt);
    }
}
