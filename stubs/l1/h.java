// Stand-in for the transport uploader's guard (the uploader is absent here): it runs a section under
// its lock, and fails with m1.a_2 when the lock is not had within its timeout.
package l1;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class h implements m1.c_2 {
    public final ReentrantLock lock = new ReentrantLock();
    public final long timeoutMs;

    public h(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public void i(Runnable section) {
        try {
            if (!lock.tryLock(timeoutMs, TimeUnit.MILLISECONDS)) throw new m1.a_2("guard busy");
        } catch (InterruptedException e) {
            throw new m1.a_2("interrupted");
        }
        try {
            section.run();
        } finally {
            lock.unlock();
        }
    }
}
