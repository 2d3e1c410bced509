/*
 * Encodes a log request for the Firebase encoders library as a single field, logRequest, holding
 * the logRequests value read from the request's LogRequestData form.
 */
package talrilia;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

import java.io.IOException;

/** Writes the "logRequest" field of a log request. */
public final class LogRequestEncoder implements ObjectEncoder {
    public static final LogRequestEncoder LOG_REQUEST_INSTANCE = new LogRequestEncoder();
    public static final FieldDescriptor LOG_REQUEST_DESCRIPTOR = FieldDescriptor.of("logRequest");

    @Override
    public final void encode(Object value, Object target) throws IOException {
        LogRequest logRequest = (LogRequest) value;
        ObjectEncoderContext context = (ObjectEncoderContext) target;
        // A value that is not a LogRequestData fails here with ClassCastException.
        context.add(LOG_REQUEST_DESCRIPTOR, ((LogRequestData) logRequest).logRequests);
    }
}
