package components.common.net;

import java.net.InetAddress;

/**
 * A range of addresses that can be walked from its start to its end.
 */
public interface IPRange {
    /** Sets the walk back to the start address. */
    void resetCurIp();

    /** Addresses left to walk (the whole range after a reset); negative if the range is invalid. */
    int getRemaining();

    /** The next address of the walk, or null past the end. */
    InetAddress getNextAddress();
}
