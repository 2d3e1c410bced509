/*
 * Sorts app maps by their "label" text without regard to case, so "Alpha" comes before "beta";
 * both maps must hold a non-null String under "label".
 */
package app.channel;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders the app maps of LauncherAppsTask by their "label", ignoring case.
 */
public final class AppLabelComparator implements Comparator<Map<String, Object>> {
    @Override
    public final int compare(Map<String, Object> a, Map<String, Object> b) {
        return String.CASE_INSENSITIVE_ORDER.compare((String) a.get("label"), (String) b.get("label"));
    }
}
