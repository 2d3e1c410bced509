/*
 * Immutable value holding an enabled flag and two lists of route strings, with value-based
 * equality and hashing. It keeps the list references it is given. List equality depends on order,
 * so the same entries in a different order make a different snapshot.
 */
package app.channel;

import java.util.List;

public final class Snapshot {
    public final boolean enabled;
    public final List<String> excludeCidrs;
    public final List<String> ipv4IncludedRoutes;

    public Snapshot(boolean enabled, List<String> excludeCidrs, List<String> ipv4IncludedRoutes) {
        this.enabled = enabled;
        this.excludeCidrs = excludeCidrs;
        this.ipv4IncludedRoutes = ipv4IncludedRoutes;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof Snapshot) {
            Snapshot other = (Snapshot) obj;
            return this.enabled == other.enabled
                    && this.excludeCidrs.equals(other.excludeCidrs)
                    && this.ipv4IncludedRoutes.equals(other.ipv4IncludedRoutes);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Uses the same multiply-by-31 scheme over the fields that equals compares, so equal
        // snapshots hash the same.
        int enabledHash = Boolean.hashCode(this.enabled) * 31;
        int excludeHash = (this.excludeCidrs.hashCode() + enabledHash) * 31;
        return this.ipv4IncludedRoutes.hashCode() + excludeHash;
    }

    @Override
    public final String toString() {
        return "Snapshot(enabled=" + this.enabled + ", excludeCidrs=" + this.excludeCidrs + ", ipv4IncludedRoutes=" + this.ipv4IncludedRoutes + ")";
    }
}
