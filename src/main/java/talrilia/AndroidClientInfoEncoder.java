/*
 * Encodes a client-info object for the Firebase encoders library by adding two named fields,
 * clientType and androidClientInfo, to the supplied ObjectEncoderContext. One stateless shared
 * INSTANCE serves every call.
 */
package talrilia;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

import java.io.IOException;

/** Writes the "clientType" and "androidClientInfo" fields of a client info. */
public final class AndroidClientInfoEncoder implements ObjectEncoder {
    public static final AndroidClientInfoEncoder INSTANCE = new AndroidClientInfoEncoder();
    public static final FieldDescriptor CLIENT_TYPE_DESCRIPTOR = FieldDescriptor.of("clientType");
    public static final FieldDescriptor ANDROID_CLIENT_INFO_DESCRIPTOR = FieldDescriptor.of("androidClientInfo");

    @Override
    public final void encode(Object value, Object target) throws IOException {
        // The value must be a ClientInfo, reached through ClientInfoHolder; anything else fails
        // with ClassCastException.
        ClientInfoHolder clientInfoHolder = (ClientInfoHolder) value;
        ObjectEncoderContext context = (ObjectEncoderContext) target;
        ClientInfo clientInfo = (ClientInfo) clientInfoHolder;
        context.add(CLIENT_TYPE_DESCRIPTOR, clientInfo.clientType);
        // The nested info object is handed to the context, which encodes it with the encoder
        // registered for its type.
        context.add(ANDROID_CLIENT_INFO_DESCRIPTOR, clientInfo.androidClientInfo);
    }
}
