/*
 * Maps free exception text to a fixed set of short reason codes by case-insensitive substring
 * matching. The order of the checks settles text that fits more than one code.
 */
package app.channel;

import java.util.Locale;

/**
 * Reduces an exception's text to a short reason that stays the same for the same kind of failure.
 */
public final class ErrorMessages {
    private ErrorMessages() {
    }

    /** Checked in order, the first match wins; text that matches nothing (or null) gives "failed". */
    public static String normalize(String text) {
        // Locale.ROOT keeps lower-casing independent of the device language. Under a Turkish
        // locale, for instance, "TIMEOUT" would become a dotless-i form that no longer contains
        // "timeout".
        String s = text == null ? "" : text.toLowerCase(Locale.ROOT);
        if (s.contains("timeout") || s.contains("timed out") || s.contains("deadline exceeded")) return "timeout";
        if (s.contains("refused")) return "refused";
        if (s.contains("unreachable") || s.contains("no route")) return "unreachable";
        if (s.contains("no such host") || s.contains("unknown host") || s.contains("unable to resolve")) return "dns";
        if (s.contains("invalid config")) return "config";
        if (s.contains("tls") || s.contains("handshake") || s.contains("certificate")) return "tls";
        // Checked after tls, so "connection reset during handshake" gives "tls", not "closed".
        if (s.contains("eof") || s.contains("reset")) return "closed";
        return "failed";
    }
}
