package talrilia;

/** Base type of a network info, as the encoder receives it (see NetworkConnectionInfo). */
public abstract class NetworkInfoHolder {
}
