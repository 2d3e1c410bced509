package talrilia;

/** Base type of a client info, as the encoder receives it (see ClientInfo). */
public abstract class ClientInfoHolder {
}
