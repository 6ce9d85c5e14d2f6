package components.core.interfaces;

import components.common.objectchanges.ObjectChangesList;
import components.core.device.DeviceGroup;
import components.core.device.NetworkDevice;
import components.core.device.SupplyPart;
import components.core.device.Toner;
import components.core.device.list.DeviceList;
import components.core.device.list.TonerLevelList;

/**
 * Database access of one agent
 */
public interface IStoreHandler {

    public abstract void close() throws Exception;

    public abstract void refreshStoreIds() throws Exception;

    public abstract void persistObjectChanges(ObjectChangesList changes) throws Exception;

    public abstract void clearObjectChanges(String objectId) throws Exception;

    public abstract void fillObjectChanges(ObjectChangesList changes, String filter, String order, int limit, int offset) throws Exception;

    public abstract void fillIncTonerLevels(TonerLevelList levels, String filter, String order, int limit, int offset) throws Exception;

    public abstract void fillAlerts(NetworkDevice device, String filter, String order, int limit, int offset) throws Exception;

    public abstract void fillPrintCounters(NetworkDevice device, String filter, String order, int limit, int offset) throws Exception;

    public abstract void fillTonerLevels(NetworkDevice device, Toner toner, String filter, String order, int limit, int offset) throws Exception;

    public abstract void fillTonerOrders(NetworkDevice device, Toner toner, String filter, String order, int limit, int offset) throws Exception;

    public abstract void fillTonerChanges(NetworkDevice device, Toner toner, String filter, String order, int limit, int offset) throws Exception;

    public abstract void persistDeviceFull(NetworkDevice device) throws Exception;

    public abstract void persistDevicesFull(DeviceList devices) throws Exception;

    public abstract void persistCounters(NetworkDevice device) throws Exception;

    public abstract void persistTonerLevels(NetworkDevice device) throws Exception;

    public abstract void persistLastTonerLevels(NetworkDevice device) throws Exception;

    public abstract void persistAlerts(NetworkDevice device, boolean force) throws Exception;

    public abstract void persistInputTrays(NetworkDevice device) throws Exception;

    public abstract void persistDeviceGroup(DeviceGroup group) throws Exception;

    public abstract void persistSupplyPart(SupplyPart part) throws Exception;

    public abstract void deletePart(SupplyPart part) throws Exception;

    public abstract void loadTCounters(DeviceList devices) throws Exception;

    public abstract void loadTonerReachCalculationBase(DeviceList devices, int lastChanges) throws Exception;
}
