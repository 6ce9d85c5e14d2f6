package components.core.device.list;

import components.core.device.IpRange;

import java.util.ArrayList;
import java.util.UUID;

/**
 * IP ranges of the network config, a scan or a device group.
 */
public class IpRangeList extends ArrayList<IpRange> {
    private static final long serialVersionUID = 1L;

    /** the stored range with the same start and end, null if none */
    public IpRange getByRange(IpRange range) {
        for (IpRange r : this) {
            if (r.sameRange(range)) {
                return r;
            }
        }
        return null;
    }

    /** gives ranges without id a new one */
    public void updateRangeIds() {
        for (IpRange r : this) {
            if (r.rangeId == null || r.rangeId.isEmpty()) {
                r.rangeId = UUID.randomUUID().toString();
            }
        }
    }

    /** IPv4 address as number, -1 if it is none */
    static long ipValue(String ip) {
        if (ip == null) return -1;
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4) return -1;
        long v = 0;
        try {
            for (String p : parts) {
                v = v * 256 + Integer.parseInt(p);
            }
        } catch (NumberFormatException e) {
            return -1;
        }
        return v;
    }
}
