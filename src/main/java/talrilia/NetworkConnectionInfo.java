/*
 * Both fields are boxed Integers, so either can be null, for instance mobileSubtype when the
 * network is not mobile.
 */
package talrilia;

/** A network info: the network's type and, on a mobile network, its subtype. */
public final class NetworkConnectionInfo extends NetworkInfoHolder {
    public final Integer networkType;
    public final Integer mobileSubtype;

    public NetworkConnectionInfo(Integer networkType, Integer mobileSubtype) {
        this.networkType = networkType;
        this.mobileSubtype = mobileSubtype;
    }
}
