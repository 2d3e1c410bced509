/*
 * Encodes network connection details for the Firebase encoders library as two fields, networkType
 * and mobileSubtype, read from a NetworkConnectionInfo and added to the ObjectEncoderContext in
 * that order.
 */
package talrilia;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

import java.io.IOException;

/** Writes the "networkType" and "mobileSubtype" fields of a network info. */
public final class NetworkConnectionInfoEncoder implements ObjectEncoder {
    /**
     * One stateless shared instance; the two descriptors are built once and reused by every encode
     * call.
     */
    public static final NetworkConnectionInfoEncoder INSTANCE = new NetworkConnectionInfoEncoder();
    public static final FieldDescriptor NETWORK_TYPE_DESCRIPTOR = FieldDescriptor.of("networkType");
    public static final FieldDescriptor MOBILE_SUBTYPE_DESCRIPTOR = FieldDescriptor.of("mobileSubtype");

    @Override
    public final void encode(Object value, Object target) throws IOException {
        NetworkInfoHolder networkInfoHolder = (NetworkInfoHolder) value;
        ObjectEncoderContext context = (ObjectEncoderContext) target;
        // The holder must be a NetworkConnectionInfo, or this cast throws ClassCastException.
        NetworkConnectionInfo networkInfo = (NetworkConnectionInfo) networkInfoHolder;
        // Both values pass through unchanged; how each is serialized is left to the context.
        context.add(NETWORK_TYPE_DESCRIPTOR, networkInfo.networkType);
        context.add(MOBILE_SUBTYPE_DESCRIPTOR, networkInfo.mobileSubtype);
    }
}
