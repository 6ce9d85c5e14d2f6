package components.core.device.list;

import components.base.locking.ReadWriteLockList;
import components.core.device.DeviceGroup;
import components.core.device.IpRange;

/**
 * Device groups of an agent.
 */
public class GroupList extends ReadWriteLockList<DeviceGroup> {
    private static final long serialVersionUID = 1L;

    public DeviceGroup getById(String groupId) {
        for (DeviceGroup g : this) {
            if (g.groupId != null && g.groupId.equals(groupId)) {
                return g;
            }
        }
        return null;
    }

    /** id of the first group with an ip range holding the address, null if none */
    public String getGroupIdByIP(String ipAddress) {
        long ip = IpRangeList.ipValue(ipAddress);
        if (ip < 0) return null;
        for (DeviceGroup g : this) {
            for (IpRange r : g.ipRanges) {
                if (ip >= IpRangeList.ipValue(r.fromIp) && ip <= IpRangeList.ipValue(r.toIp)) {
                    return g.groupId;
                }
            }
        }
        return null;
    }
}
