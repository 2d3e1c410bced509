// Stand-in for the transport uploader's guard type (the uploader is absent here); LockGuard is the guard.
package transport;

public interface SynchronizationGuard {
    void runCriticalSection(Runnable section);
}
