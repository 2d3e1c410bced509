// Stand-in for the transport uploader (the uploader is absent here): its context, attempt clock,
// work scheduler and guard; it records the requests it sends, with their attempt numbers.
package transport;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Uploader {
    public final Context context;
    public final AttemptClock clock;
    public final WorkScheduler workScheduler;
    public final SynchronizationGuard guard;
    public final List<String> sent = new CopyOnWriteArrayList<>();

    public Uploader(Context context, AttemptClock clock, WorkScheduler workScheduler, SynchronizationGuard guard) {
        this.context = context;
        this.clock = clock;
        this.workScheduler = workScheduler;
        this.guard = guard;
    }

    /** Sends the pending events of [request] now. */
    public void logAndUpdateState(TransportContext request, int attempt) {
        sent.add(request.backendName + "#" + attempt);
    }
}
