// Stand-in for the transport uploader's work scheduler (the uploader is absent here): the attempt at
// which each request is to run later; [force] replaces a request already scheduled.
package k1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WorkScheduler {
    public final Map<e1.i_2, Integer> scheduled = new ConcurrentHashMap<>();

    public void a(e1.i_2 request, int attempt, boolean force) {
        if (force) scheduled.put(request, attempt);
        else scheduled.putIfAbsent(request, attempt);
    }
}
