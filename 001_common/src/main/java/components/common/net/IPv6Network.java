/*
 * Implements the IPNetwork contract for IPv6 with constant results. Text queries return null,
 * counts and integer conversions return 0, and both membership tests return false, so every
 * address is reported as outside the network.
 */
package components.common.net;

import java.net.InetAddress;

/**
 * TODO: IPv6Network is not fully implemented
 */
public class IPv6Network implements IPNetwork
{
    /**
     * Both constructors store nothing, so their arguments are never parsed and bad input raises no
     * error.
     */
    public IPv6Network( String cidrNotation )
    {
    }

    public IPv6Network( String address, String mask )
    {
    }

    @Override
    public boolean isInclusiveHostCount()
    {
        return false;
    }

    /**
     * Stores nothing, so isInclusiveHostCount stays false whatever value is passed.
     */
    @Override
    public void setInclusiveHostCount(boolean inclusiveHostCount) {
    }

    @Override
    public String getBroadcastAddress() {
        return null;
    }

    @Override
    public String getNetworkAddress() {
        return null;
    }

    @Override
    public String getNetmask() {
        return null;
    }

    @Override
    public String getAddress() {
        return null;
    }

    @Override
    public String getLowAddress() {
        return null;
    }

    @Override
    public String getHighAddress() {
        return null;
    }

    @Override
    public int getAddressCount() {
        return 0;
    }

    @Override
    public int asInteger(String ipAddress) {
        return 0;
    }

    @Override
    public String getCidrSignature() {
        return null;
    }

    /**
     * Returns null rather than an empty array, so callers that iterate over the result must check
     * for null first.
     */
    @Override
    public String[] getAllAddresses() {
        return null;
    }

    @Override
    public int asInteger(InetAddress address) {
        return 0;
    }

    /**
     * Both contains overloads return false for every input, including null.
     */
    @Override
    public boolean contains(InetAddress address) {
        return false;
    }

    @Override
    public boolean contains(String address) {
        return false;
    }
}
