package components.core.device.list;

import components.base.locking.ReadWriteLockList;
import components.base.utils.StringUtils;
import components.common.mapper.JSONMapper;
import components.common.objectchanges.ObjectChangesList;
import components.core.device.NetworkDevice;
import components.core.interfaces.IAgentHandlers;
import components.core.manager.AgentManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * List of devices, guarded by a read/write lock.
 */
public class DeviceList extends ReadWriteLockList<NetworkDevice> {
    private static final long serialVersionUID = 1L;

    public int count() throws InterruptedException {
        getReadLock();
        try {
            return size();
        } finally {
            releaseReadLock();
        }
    }

    public NetworkDevice getById(String deviceId) throws InterruptedException {
        getReadLock();
        try {
            for (NetworkDevice d : this) {
                if (d.deviceId != null && d.deviceId.equals(deviceId)) {
                    return d;
                }
            }
        } finally {
            releaseReadLock();
        }
        return null;
    }

    public NetworkDevice getByMac(String macAddress) throws InterruptedException {
        if (StringUtils.isNullOrEmpty(macAddress)) {
            return null;
        }
        getReadLock();
        try {
            for (NetworkDevice d : this) {
                if (macAddress.equalsIgnoreCase(d.macAddress)) {
                    return d;
                }
            }
        } finally {
            releaseReadLock();
        }
        return null;
    }

    private static long ipValue(String ip) {
        long v = IpRangeList.ipValue(ip);
        return v < 0 ? Long.MAX_VALUE : v;
    }

    public void sortByIpAsc() throws InterruptedException {
        getWriteLock();
        try {
            sort((a, b) -> Long.compare(ipValue(a.ipAddress), ipValue(b.ipAddress)));
        } finally {
            releaseWriteLock();
        }
    }

    /** writes the list as JSON to {@code <deviceListsPath>/<name>.json} */
    public void saveDeviceList(String name, String agentId) throws Exception {
        String json;
        getReadLock();
        try {
            json = JSONMapper.toJSON(this);
        } finally {
            releaseReadLock();
        }
        String path = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceListsPath();
        Files.write(Paths.get(path, name + ".json"), json.getBytes(StandardCharsets.UTF_8));
    }

    public boolean isFetchColorLevelCountersEnabled() throws InterruptedException {
        getReadLock();
        try {
            for (NetworkDevice d : this) {
                if (d.printDevice != null && d.useLicense && d.printDevice.isColor && d.isFetchCounters()
                        && AgentManager.getInstance().getConfigHandler(d.agentId).getTrackingConfig().isTrackColorLevelCounters()) {
                    return true;
                }
            }
        } finally {
            releaseReadLock();
        }
        return false;
    }

    public boolean isFetchExtendedCountersEnabled() throws InterruptedException {
        getReadLock();
        try {
            for (NetworkDevice d : this) {
                if (d.printDevice != null && d.useLicense && d.isFetchCounters()
                        && AgentManager.getInstance().getConfigHandler(d.agentId).getTrackingConfig().isTrackExtendedCounters()) {
                    return true;
                }
            }
        } finally {
            releaseReadLock();
        }
        return false;
    }

    /**
     * Applies a device received from the other sync side: unknown devices are added, known ones take the remote
     * property changes that are newer than the local ones.
     */
    public void thinSync(NetworkDevice remote, ObjectChangesList localChanges, ObjectChangesList remoteChanges, IAgentHandlers handlers, boolean persist) throws Exception {
        NetworkDevice local = getById(remote.deviceId);
        if (local == null) {
            if (remote.deleted) {
                return;
            }
            remote.setParent(remote);
            getWriteLock();
            try {
                add(remote);
            } finally {
                releaseWriteLock();
            }
            local = remote;
        } else {
            String type = NetworkDevice.class.getSimpleName();
            local.getWriteLock();
            try {
                ObjectChangesList.syncPropertyChanges(remote, remoteChanges.getMaxChanges(remote.deviceId, type), local,
                        localChanges.getMaxChanges(local.deviceId, type));
                local.tonerThresholdId = remote.tonerThresholdId;
                local.deleted |= remote.deleted;
                local.updateTimestamp();
            } finally {
                local.releaseWriteLock();
            }
        }
        if (persist) {
            handlers.getStoreHandler().persistDeviceFull(local);
        }
    }
}
