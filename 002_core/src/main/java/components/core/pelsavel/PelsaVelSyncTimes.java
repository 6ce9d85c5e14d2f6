package components.core.pelsavel;

import components.base.mapper.TimestampAdapter;
import components.base.mapper.XMLMapper;
import components.core.manager.AgentManager;

import java.io.File;
import java.sql.Timestamp;
import java.util.HashMap;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Last up, down and server sync time of each synced device, and the order threshold the master knows for it
 * (the device itself carries the master's); kept as &lt;configPath&gt;/&lt;name&gt;.xml
 */
@XmlRootElement
public class PelsaVelSyncTimes {

    public static class DeviceSyncTime {
        @XmlJavaTypeAdapter(TimestampAdapter.class)
        public Timestamp upSync;
        @XmlJavaTypeAdapter(TimestampAdapter.class)
        public Timestamp downSync;
        @XmlJavaTypeAdapter(TimestampAdapter.class)
        public Timestamp serverSync;
        public String orderThreshold;
    }

    public HashMap<String, DeviceSyncTime> devices = new HashMap<>();

    private static String file(String name, String agentId) {
        return AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getConfigPath() + "/" + name + ".xml";
    }

    public static PelsaVelSyncTimes load(String name, String agentId) throws Exception {
        String path = file(name, agentId);
        if (!new File(path).exists())
            return new PelsaVelSyncTimes();
        return XMLMapper.fromXMLFile(path, PelsaVelSyncTimes.class);
    }

    public synchronized void save(String name, String agentId) throws Exception {
        XMLMapper.toXMLFile(this, file(name, agentId));
    }

    public synchronized void clear() {
        devices.clear();
    }

    public synchronized void removeThinDevice(String deviceId) {
        devices.remove(deviceId);
    }

    private DeviceSyncTime get(String deviceId) {
        return devices.computeIfAbsent(deviceId, id -> new DeviceSyncTime());
    }

    public synchronized Timestamp getUpSyncTime(String deviceId) {
        DeviceSyncTime t = devices.get(deviceId);
        return t != null ? t.upSync : null;
    }

    public synchronized Timestamp getDownSyncTime(String deviceId) {
        DeviceSyncTime t = devices.get(deviceId);
        return t != null ? t.downSync : null;
    }

    public synchronized Timestamp getServerSyncTime(String deviceId) {
        DeviceSyncTime t = devices.get(deviceId);
        return t != null ? t.serverSync : null;
    }

    public synchronized String getOrderThreshold(String deviceId) {
        DeviceSyncTime t = devices.get(deviceId);
        return t != null ? t.orderThreshold : null;
    }

    public synchronized void setOrderThreshold(String deviceId, String thresholdId) {
        get(deviceId).orderThreshold = thresholdId;
    }

    public synchronized void setUpSyncTime(String deviceId, Timestamp time) {
        get(deviceId).upSync = time;
    }

    public synchronized void setDownSyncTime(String deviceId, Timestamp time) {
        get(deviceId).downSync = time;
    }

    public synchronized void setServerSyncTime(String deviceId, Timestamp time) {
        get(deviceId).serverSync = time;
    }
}
