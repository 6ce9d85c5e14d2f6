package components.core.interfaces;

import components.core.device.DeviceGroup;
import components.core.device.NetworkDevice;
import components.core.device.list.DeviceList;
import components.core.device.list.GroupList;
import components.core.device.list.SupplyPartList;
import components.core.netscan.ScanSettings;

/**
 * Device lists of one agent and the operations on them
 */
public interface IDeviceHandler {

    public abstract void initData() throws Exception;

    public abstract DeviceList getPrintDevices();

    public abstract DeviceList getManagedDevices();

    public abstract DeviceList getUnmanagedDevices();

    public abstract NetworkDevice getDeviceById(String deviceId);

    public abstract NetworkDevice getDeviceByMac(String macAddress);

    public abstract void addDevice(NetworkDevice device) throws Exception;

    public abstract void deleteDevice(NetworkDevice device, String userName) throws Exception;

    public abstract int handleFoundDevice(NetworkDevice device, boolean addManaged, ScanSettings scanSettings) throws Exception;

    public abstract boolean fetchDeviceData(NetworkDevice device, String reason) throws Exception;

    public abstract boolean fetchDeviceData(DeviceList devices, String reason) throws Exception;

    public abstract void persistFetchedDeviceData(NetworkDevice device) throws Exception;

    public abstract void persistFetchedDeviceData(NetworkDevice device, boolean tonerLevels, boolean counters, boolean trays,
            boolean covers, boolean alerts, boolean console, boolean status) throws Exception;

    public abstract void persistFetchedDeviceData(NetworkDevice device, boolean tonerLevels, boolean counters, boolean trays,
            boolean covers, boolean alerts, boolean console, boolean status, boolean toners) throws Exception;

    public abstract void checkSupplies(NetworkDevice device) throws Exception;

    public abstract SupplyPartList getSupplyParts();

    public abstract GroupList getDeviceGroups();

    public abstract DeviceGroup getGroupById(String groupId);

    public abstract void buildFilterMap() throws Exception;

    public abstract void setFoundPrintDevices(DeviceList devices);

    public abstract DeviceList getFoundPrintDevices();

    public abstract void setFoundOtherDevices(DeviceList devices);

    public abstract void setMissingPrintDevices(DeviceList devices);

    public abstract DeviceList getMissingPrintDevices();

    public abstract void setColorLevelCounterEnabled(boolean enabled);

    public abstract void setExtendedCounterEnabled(boolean enabled);
}
