package components.common.net;

import java.net.InetAddress;

/**
 * IPv4 network in CIDR form (address/prefix or address + mask): network, broadcast, host range and membership.
 */
public class IPv4Network implements IPNetwork {
    private final long address;
    private final long netmask;
    private final int prefix;
    private boolean inclusiveHostCount = false;

    public IPv4Network(String cidrNotation) {
        String[] parts = cidrNotation.trim().split("/");
        this.address = toLong(parts[0]);
        this.prefix = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 32;
        if (prefix < 0 || prefix > 32)
            throw new IllegalArgumentException("Invalid prefix length: " + cidrNotation);
        this.netmask = prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
    }

    public IPv4Network(String address, String mask) {
        this.address = toLong(address);
        this.netmask = toLong(mask);
        this.prefix = Long.bitCount(netmask);
    }

    static long toLong(String ip) {
        String[] o = ip.trim().split("\\.");
        if (o.length != 4)
            throw new IllegalArgumentException("Invalid IPv4 address: " + ip);
        long r = 0;
        for (String s : o) {
            int v = Integer.parseInt(s.trim());
            if (v < 0 || v > 255)
                throw new IllegalArgumentException("Invalid IPv4 address: " + ip);
            r = (r << 8) | v;
        }
        return r;
    }

    static String toString(long ip) {
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }

    private long network() {
        return address & netmask;
    }

    private long broadcast() {
        return network() | (~netmask & 0xFFFFFFFFL);
    }

    private long low() {
        if (inclusiveHostCount || prefix >= 31)
            return network();
        return network() + 1;
    }

    private long high() {
        if (inclusiveHostCount || prefix >= 31)
            return broadcast();
        return broadcast() - 1;
    }

    @Override
    public boolean isInclusiveHostCount() {
        return inclusiveHostCount;
    }

    @Override
    public void setInclusiveHostCount(boolean inclusiveHostCount) {
        this.inclusiveHostCount = inclusiveHostCount;
    }

    @Override
    public String getBroadcastAddress() {
        return toString(broadcast());
    }

    @Override
    public String getNetworkAddress() {
        return toString(network());
    }

    @Override
    public String getNetmask() {
        return toString(netmask);
    }

    @Override
    public String getAddress() {
        return toString(address);
    }

    @Override
    public String getLowAddress() {
        return toString(low());
    }

    @Override
    public String getHighAddress() {
        return toString(high());
    }

    @Override
    public int getAddressCount() {
        return (int) Math.min(Integer.MAX_VALUE, high() - low() + 1);
    }

    @Override
    public int asInteger(String ipAddress) {
        return (int) toLong(ipAddress);
    }

    @Override
    public int asInteger(InetAddress address) {
        return asInteger(address.getHostAddress());
    }

    @Override
    public String getCidrSignature() {
        return toString(address) + "/" + prefix;
    }

    @Override
    public String[] getAllAddresses() {
        String[] all = new String[getAddressCount()];
        long ip = low();
        for (int i = 0; i < all.length; i++)
            all[i] = toString(ip++);
        return all;
    }

    @Override
    public String toString() {
        return getCidrSignature();
    }

    @Override
    public boolean contains(InetAddress address) {
        return address.getAddress().length == 4 && contains(address.getHostAddress());
    }

    @Override
    public boolean contains(String address) {
        if (!address.matches("\\d{1,3}(\\.\\d{1,3}){3}"))
            return false;
        long ip = toLong(address);
        return ip >= low() && ip <= high();
    }
}
