// Stand-in for the transport uploader's guard (the uploader is absent here): it runs a section under
// its lock, and fails with SynchronizationException when the lock is not had within its timeout.
package transport;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class LockGuard implements SynchronizationGuard {
    public final ReentrantLock lock = new ReentrantLock();
    public final long timeoutMs;

    public LockGuard(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    @Override
    public void runCriticalSection(Runnable section) {
        try {
            if (!lock.tryLock(timeoutMs, TimeUnit.MILLISECONDS)) throw new SynchronizationException("guard busy");
        } catch (InterruptedException e) {
            throw new SynchronizationException("interrupted");
        }
        try {
            section.run();
        } finally {
            lock.unlock();
        }
    }
}
