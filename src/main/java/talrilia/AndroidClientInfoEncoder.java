package talrilia;

import java.io.IOException;

/** Writes the "clientType" and "androidClientInfo" fields of a client info. */
public final class AndroidClientInfoEncoder implements r2.d_2 {
    public static final AndroidClientInfoEncoder INSTANCE = new AndroidClientInfoEncoder();
    public static final r2.c_2 CLIENT_TYPE_DESCRIPTOR = r2.c_2.c("clientType");
    public static final r2.c_2 ANDROID_CLIENT_INFO_DESCRIPTOR = r2.c_2.c("androidClientInfo");

    @Override
    public final void a(Object value, Object target) throws IOException {
        ClientInfoHolder clientInfoHolder = (ClientInfoHolder) value;
        r2.e context = (r2.e) target;
        // The holder must be a ClientInfo, or this cast throws ClassCastException.
        ClientInfo clientInfo = (ClientInfo) clientInfoHolder;
        // Fields are written in a fixed order: clientType first, then androidClientInfo.
        context.e(CLIENT_TYPE_DESCRIPTOR, clientInfo.clientType);
        context.e(ANDROID_CLIENT_INFO_DESCRIPTOR, clientInfo.androidClientInfo);
    }
}
