/*
 * Declares the operations of an IP network given by an address and a mask: its network, broadcast,
 * lowest and highest addresses, address count, CIDR text, integer conversion, and membership tests
 * for text or InetAddress input.
 */
package components.common.net;

import java.net.InetAddress;

public interface IPNetwork 
{
    boolean isInclusiveHostCount();
    void setInclusiveHostCount(boolean inclusiveHostCount);

    String getBroadcastAddress();
    String getNetworkAddress();
    String getNetmask();
    String getAddress();
    String getLowAddress();
    String getHighAddress();
    int getAddressCount();
    int asInteger(String ipAddress);
    int asInteger(InetAddress address);
    String getCidrSignature();
    String[] getAllAddresses();

    String toString();

    boolean contains(InetAddress address);
    boolean contains(String address);
}
