/*
 * Immutable value holding a proxy method, password, host and port. Equality and hashing cover all
 * four fields. The constructor rejects null strings through the Kotlin null checks.
 */
package app.channel;

import kotlin.jvm.internal.Intrinsics;

public final class ShadowsocksUri {
    public final String method;
    public final String password;
    public final String host;
    public final int port;

    public ShadowsocksUri(int port, String method, String password, String host) {
        Intrinsics.checkNotNullParameter(method, "method");
        Intrinsics.checkNotNullParameter(password, "password");
        Intrinsics.checkNotNullParameter(host, "host");
        this.method = method;
        this.password = password;
        this.host = host;
        this.port = port;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ShadowsocksUri)) return false;
        ShadowsocksUri other = (ShadowsocksUri) o;
        if (!Intrinsics.areEqual(this.method, other.method)) return false;
        if (!Intrinsics.areEqual(this.password, other.password)) return false;
        if (!Intrinsics.areEqual(this.host, other.host)) return false;
        return this.port == other.port;
    }

    @Override
    public final int hashCode() {
        // Combines the fields with the usual multiply-by-31 scheme in declaration order, matching
        // the fields equals compares.
        int result = this.method.hashCode() * 31;
        result = (result + this.password.hashCode()) * 31;
        result = (result + this.host.hashCode()) * 31;
        return result + Integer.hashCode(this.port);
    }

    @Override
    public final String toString() {
        // The text uses the label SsParts and includes the password as it is.
        return "SsParts(method=" + this.method + ", password=" + this.password + ", host=" + this.host + ", port=" + this.port + ")";
    }
}
