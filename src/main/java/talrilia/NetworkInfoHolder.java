package talrilia;

/** Base type of a network info, as the encoder receives it (see NetworkInfo2). */
public abstract class NetworkInfoHolder {
}
