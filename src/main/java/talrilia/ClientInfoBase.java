package talrilia;

/** Base type of the device and build details that a client info carries (see AndroidClientInfo). */
public abstract class ClientInfoBase {
}
