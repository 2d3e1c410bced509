// Stand-in for the Xray core's Android library (libv2ray), which no registry serves: the core's status callback.
package libv2ray;

public interface CoreCallbackHandler {
    /**
     * Declares only onEmitStatus, whereas libv2ray's handler also declares startup and shutdown.
     */
    long onEmitStatus(long code, String message);
}
