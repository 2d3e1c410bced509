/*
 * An immutable pair set once in the constructor. Both fields are reference types, so either may be
 * null.
 */
package talrilia;

/** A client info: the client's type and its Android details. */
public final class ClientInfo extends ClientInfoHolder {
    public final Integer clientType;
    public final ClientInfoBase androidClientInfo;

    public ClientInfo(Integer clientType, ClientInfoBase androidClientInfo) {
        this.clientType = clientType;
        this.androidClientInfo = androidClientInfo;
    }
}
