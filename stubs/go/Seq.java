// Stand-in for the Xray core's Android library (libv2ray), which no registry serves: its Go runtime's context holder.
package go;

public final class Seq {
    private static Object context;

    public static void setContext(Object ctx) {
        context = ctx;
    }
}
