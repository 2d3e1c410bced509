package talrilia;

import java.io.IOException;

/** Writes the "networkType" and "mobileSubtype" fields of a network info. */
public final class NetworkConnectionInfoEncoder implements r2.d_2 {
    public static final NetworkConnectionInfoEncoder INSTANCE = new NetworkConnectionInfoEncoder();
    public static final r2.c_2 NETWORK_TYPE_DESCRIPTOR = r2.c_2.c("networkType");
    public static final r2.c_2 MOBILE_SUBTYPE_DESCRIPTOR = r2.c_2.c("mobileSubtype");

    @Override
    public final void a(Object value, Object target) throws IOException {
        NetworkInfoHolder networkInfoHolder = (NetworkInfoHolder) value;
        r2.e context = (r2.e) target;
        // The holder must be a NetworkInfo2, or this cast throws ClassCastException.
        NetworkInfo2 networkInfo = (NetworkInfo2) networkInfoHolder;
        // Fields are written in a fixed order: networkType first, then mobileSubtype.
        context.e(NETWORK_TYPE_DESCRIPTOR, networkInfo.networkType);
        context.e(MOBILE_SUBTYPE_DESCRIPTOR, networkInfo.mobileSubtype);
    }
}
