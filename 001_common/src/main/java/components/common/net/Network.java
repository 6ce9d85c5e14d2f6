package components.common.net;

import java.net.NetworkInterface;

/**
 * A network of a local interface: its type, the interface and the address/mask information.
 */
public class Network {
    public NetworkTypeEnum networkType;
    public IPNetwork network;
    public NetworkInterface networkInterface;

    public Network(NetworkTypeEnum networkType, String cidrNotation, NetworkInterface networkInterface) {
        this.networkType = networkType;
        this.networkInterface = networkInterface;
        this.network = networkType == NetworkTypeEnum.IPV4 ? new IPv4Network(cidrNotation) : new IPv6Network(cidrNotation);
    }
}
