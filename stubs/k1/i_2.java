// Stand-in for the transport uploader (the uploader is absent here): its context, attempt clock,
// work scheduler and guard; it records the requests it sends, with their attempt numbers.
package k1;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class i_2 {
    public final Context a;
    public final l1.d_2 c;
    public final WorkScheduler d;
    public final m1.c_2 f;
    public final List<String> sent = new CopyOnWriteArrayList<>();

    public i_2(Context context, l1.d_2 clock, WorkScheduler scheduler, m1.c_2 guard) {
        this.a = context;
        this.c = clock;
        this.d = scheduler;
        this.f = guard;
    }

    /** Sends the pending events of [request] now. */
    public void a(e1.i_2 request, int attempt) {
        sent.add(request.backend + "#" + attempt);
    }
}
