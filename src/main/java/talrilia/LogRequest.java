package talrilia;

/** Base type of a log request, as the encoder receives it (see LogRequestData). */
public abstract class LogRequest {
}
