package components.common.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * IPv4 address range, from a start to an end address or from a network, walked address by address.
 */
public class IPv4Range implements IPRange {
    private final long start;
    private final long end;
    private long cur;

    public IPv4Range(String startIp, String endIp) {
        this.start = IPv4Network.toLong(startIp);
        this.end = IPv4Network.toLong(endIp);
        this.cur = start;
    }

    /** The host addresses of a network in CIDR notation (with network and broadcast address when inclusive). */
    public IPv4Range(String cidrNotation, boolean inclusiveHostCount) {
        this(network(new IPv4Network(cidrNotation), inclusiveHostCount));
    }

    public IPv4Range(String address, String mask, boolean inclusiveHostCount) {
        this(network(new IPv4Network(address, mask), inclusiveHostCount));
    }

    private IPv4Range(IPv4Network net) {
        this(net.getLowAddress(), net.getHighAddress());
    }

    private static IPv4Network network(IPv4Network net, boolean inclusiveHostCount) {
        net.setInclusiveHostCount(inclusiveHostCount);
        return net;
    }

    public IPNetwork getStartIp() {
        return new IPv4Network(IPv4Network.toString(start));
    }

    public IPNetwork getEndIp() {
        return new IPv4Network(IPv4Network.toString(end));
    }

    @Override
    public synchronized void resetCurIp() {
        cur = start;
    }

    @Override
    public synchronized int getRemaining() {
        if (start > end)
            return -1;
        return (int) (end - cur + 1);
    }

    @Override
    public synchronized InetAddress getNextAddress() {
        if (cur > end)
            return null;
        try {
            return InetAddress.getByName(IPv4Network.toString(cur++));
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }
}
