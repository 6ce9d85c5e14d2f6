package components.pelsavel.handler;

import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.core.contacts.Location;
import components.core.contacts.LocationList;
import components.core.device.DeviceGroup;
import components.core.device.NetworkDevice;
import components.core.device.SupplyPart;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.device.TonerOrder;
import components.core.device.TonerThresholdValue;
import components.core.device.definition.DeviceDefinition;
import components.core.device.list.DeviceList;
import components.core.device.list.GroupList;
import components.core.device.list.SupplyPartList;
import components.core.error.AgentErrorHandler;
import components.core.manager.LockManager;
import components.core.netscan.ScanSettings;
import components.core.snmp.SnmpDeviceUpdater;
import components.pelsavel.interfaces.IDeviceHandler;
import components.pelsavel.interfaces.IStoreHandler;
import components.pelsavel.manager.AgentManager;
import components.pelsavel.history.TonerChangeHistory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Device lists of the agent (loaded from the store) and the operations on devices, groups and supplies
 */
public class DeviceHandler implements IDeviceHandler {

    private final String agentId;
    private final DeviceList printDevices = new DeviceList();
    private final DeviceList managedDevices = new DeviceList();
    private final DeviceList unmanagedDevices = new DeviceList();
    private final GroupList deviceGroups = new GroupList();
    private final SupplyPartList supplyParts = new SupplyPartList();
    private DeviceList foundPrintDevices = new DeviceList();
    private DeviceList foundOtherDevices = new DeviceList();
    private DeviceList missingPrintDevices = new DeviceList();
    private boolean colorLevelCounterEnabled = false;
    private boolean extendedCounterEnabled = false;

    private DeviceHandler(String agentId) {
        this.agentId = agentId;
    }

    public static IDeviceHandler getNewInstance(String agentId) throws Exception {
        return new DeviceHandler(agentId);
    }

    private IStoreHandler store() throws Exception {
        return AgentManager.getInstance().getStoreHandler(agentId);
    }

    private static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    // ------------------------------------------------------------------------
    // device lists
    // ------------------------------------------------------------------------

    @Override
    public void initData() throws Exception {
        loadDeviceGroups();
        supplyParts.getWriteLock();
        try {
            supplyParts.clear();
            store().getStore().loadSupplyParts(supplyParts);
        } finally {
            supplyParts.releaseWriteLock();
        }
        DeviceList loaded = new DeviceList();
        store().getStore().loadDevices(loaded);
        printDevices.getWriteLock();
        try {
            printDevices.clear();
            managedDevices.clear();
            unmanagedDevices.clear();
            for (NetworkDevice device : loaded) {
                if (device.printDevice != null) {
                    for (Toner t : device.printDevice.toners) {
                        t.part = supplyParts.getById(t.partId);
                    }
                }
                if (!device.deleted) {
                    addToLists(device);
                }
            }
        } finally {
            printDevices.releaseWriteLock();
        }
        AgentManager.getInstance().getLicenseHandler(agentId).processLicenses();
        LogManager.logger.getLog().info("Agent: " + agentId + " loaded " + managedDevices.size() + " managed and "
                + unmanagedDevices.size() + " unmanaged devices");
    }

    /** a device is managed when it takes part in the tracking, i.e. uses a license */
    private void addToLists(NetworkDevice device) {
        printDevices.add(device);
        (device.useLicense ? managedDevices : unmanagedDevices).add(device);
    }

    private void removeFromLists(NetworkDevice device) throws InterruptedException {
        printDevices.getWriteLock();
        try {
            printDevices.remove(device);
            managedDevices.remove(device);
            unmanagedDevices.remove(device);
        } finally {
            printDevices.releaseWriteLock();
        }
    }

    @Override
    public DeviceList getPrintDevices() {
        return printDevices;
    }

    @Override
    public DeviceList getManagedDevices() {
        return managedDevices;
    }

    @Override
    public DeviceList getUnmanagedDevices() {
        return unmanagedDevices;
    }

    @Override
    public NetworkDevice getDeviceById(String deviceId) {
        try {
            return printDevices.getById(deviceId);
        } catch (InterruptedException e) {
            AgentErrorHandler.handleException(e);
            return null;
        }
    }

    @Override
    public NetworkDevice getDeviceByMac(String macAddress) {
        try {
            return printDevices.getByMac(macAddress);
        } catch (InterruptedException e) {
            AgentErrorHandler.handleException(e);
            return null;
        }
    }

    @Override
    public void addDevice(NetworkDevice device) throws Exception {
        device.setAgentId(agentId);
        device.updateTimestamp();
        store().persistDeviceFull(device);
        printDevices.getWriteLock();
        try {
            addToLists(device);
        } finally {
            printDevices.releaseWriteLock();
        }
    }

    @Override
    public void deleteDevice(NetworkDevice device, String userName) throws Exception {
        device.deleted = true;
        device.updateTimestamp();
        store().persistDeviceFull(device);
        removeFromLists(device);
        LogManager.logger.getLog().info("Device " + device.getDeviceLogShort() + " deleted by " + userName);
    }

    /**
     * Takes a printer found by the network scan: 1 added managed, 2 added unmanaged, 3 added managed without
     * license, 4 known (address updated), 8 added into a group created for it
     */
    @Override
    public int handleFoundDevice(NetworkDevice device, boolean addManaged, ScanSettings scanSettings) throws Exception {
        NetworkDevice known = getDeviceByMac(device.macAddress);
        if (known != null) {
            if (!StringUtils.isNullOrEmpty(device.ipAddress) && !device.ipAddress.equals(known.ipAddress)) {
                known.ipAddress = device.ipAddress;
                known.hostName = device.hostName;
                known.lastIpUpdate = now();
                known.updateTimestamp();
                store().persistDeviceFull(known);
            }
            return 4;
        }
        device.useLicense = addManaged;
        boolean groupCreated = assignGroup(device, scanSettings, false);
        addDevice(device);
        if (!addManaged) {
            return 2;
        }
        AgentManager.getInstance().getLicenseHandler(agentId).processLicenses();
        if (!device.hasLicense && (device.isPrinter() || device.isScanner())) {
            return 3;
        }
        return groupCreated ? 8 : 1;
    }

    @Override
    public void assignDeviceGroup(NetworkDevice device, ScanSettings settings, boolean forceFind) throws Exception {
        assignGroup(device, settings, forceFind);
    }

    /**
     * Group of a new device: the scanned group, else by the group handling of the scan (1 = group of the
     * matching ip range, 2 = one group per manufacturer). Returns true if a group was created for it.
     */
    private boolean assignGroup(NetworkDevice device, ScanSettings settings, boolean forceFind) throws Exception {
        if (!StringUtils.isNullOrEmpty(settings.deviceGroupId)) {
            device.groupId = settings.deviceGroupId;
            return false;
        }
        if (!forceFind && !StringUtils.isNullOrEmpty(device.groupId)) {
            return false;
        }
        if (settings.scanGroupHandling == 1) {
            device.groupId = deviceGroups.getGroupIdByIP(device.ipAddress);
        } else if (settings.scanGroupHandling == 2 && !StringUtils.isNullOrEmpty(device.manufacturer)) {
            for (DeviceGroup g : deviceGroups) {
                if (device.manufacturer.equalsIgnoreCase(g.groupName)) {
                    device.groupId = g.groupId;
                    return false;
                }
            }
            device.groupId = createGroup(device.manufacturer, "/", null).groupId;
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------------
    // fetching and persisting device data
    // ------------------------------------------------------------------------

    @Override
    public boolean fetchDeviceData(NetworkDevice device, String reason) throws Exception {
        DeviceList devices = new DeviceList();
        devices.add(device);
        return fetchDeviceData(devices, reason);
    }

    /** fetches the data of the devices (by their update options) over SNMP and waits for all of them */
    @Override
    public boolean fetchDeviceData(DeviceList devices, String reason) throws Exception {
        LockManager.getInstance().getSnmpLock();
        try {
            SnmpDeviceUpdater updater = new SnmpDeviceUpdater();
            updater.updateDevices(devices, null, reason, 0);
            updater.waitFinished();
            return true;
        } finally {
            LockManager.getInstance().freeSnmpLock();
        }
    }

    @Override
    public void persistFetchedDeviceData(NetworkDevice device) throws Exception {
        persistFetchedDeviceData(device, true, true, true, true, true, true, true, true);
    }

    @Override
    public void persistFetchedDeviceData(NetworkDevice device, boolean tonerLevels, boolean counters, boolean trays,
            boolean covers, boolean alerts, boolean console, boolean status) throws Exception {
        persistFetchedDeviceData(device, tonerLevels, counters, trays, covers, alerts, console, status, false);
    }

    @Override
    public void persistFetchedDeviceData(NetworkDevice device, boolean tonerLevels, boolean counters, boolean trays,
            boolean covers, boolean alerts, boolean console, boolean status, boolean toners) throws Exception {
        if (device.deleted || device.printDevice == null) {
            return;
        }
        IStoreHandler store = store();
        if (toners || covers || console || status) {
            // the device row holds status and console, the full write also covers levels, counters, alerts and trays
            store.persistDeviceFull(device);
        } else {
            if (counters) {
                store.persistCounters(device);
            }
            if (tonerLevels) {
                store.persistTonerLevels(device);
            }
            if (trays) {
                store.persistInputTrays(device);
            }
            if (alerts) {
                store.persistAlerts(device, false);
            }
        }
        if (tonerLevels) {
            store.persistLastTonerLevels(device);
            checkSupplies(device);
        }
    }

    // ------------------------------------------------------------------------
    // supply changes and orders
    // ------------------------------------------------------------------------

    @Override
    public void checkSupplies(NetworkDevice device) throws Exception {
        checkForTonerChange(device, null);
        checkForTonerChangeRequest(device);
        checkForTonerOrder(device, null);
    }

    /** order level (percent) of the device's threshold, the first threshold if the device names none */
    private int orderLevel(NetworkDevice device) {
        List<TonerThresholdValue> values = AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTonerThresholdValues();
        for (TonerThresholdValue v : values) {
            if (StringUtils.isNullOrEmpty(device.tonerThresholdId) || v.thresholdId.equals(device.tonerThresholdId)) {
                return v.orderLevel;
            }
        }
        return -1;
    }

    private static int percentLevel(Toner toner) {
        TonerLevel level = toner.tonerLevels.getMaxLevel();
        return level == null ? -99999 : level.tonerPercentLevel;
    }

    @Override
    public void checkForTonerOrder(NetworkDevice device, DeviceDefinition devDef) throws Exception {
        int orderLevel = orderLevel(device);
        List<TonerOrder> orders = new ArrayList<>();
        for (Toner toner : device.printDevice.toners) {
            int level = percentLevel(toner);
            if (!toner.isTonerOrdered && level >= 0 && level <= orderLevel) {
                orders.add(buildTonerOrder(device, toner, false, true, devDef));
            }
        }
        if (!orders.isEmpty()) {
            checkForTonerPackOrder(device, orders);
        }
    }

    /** a pack order: with one colour ordered, the other colours under twice the order level go with it */
    @Override
    public void checkForTonerPackOrder(NetworkDevice device, List<TonerOrder> allOrders) throws Exception {
        int packLevel = orderLevel(device) * 2;
        for (Toner toner : device.printDevice.toners.getByTypeSet(Toner.coloredTonerSet)) {
            int level = percentLevel(toner);
            if (!toner.isTonerOrdered && level >= 0 && level <= packLevel) {
                allOrders.add(buildTonerOrder(device, toner, true, true, null));
            }
        }
    }

    /** a held possible change (level rose) is taken as a supply change once the level is confirmed */
    @Override
    public void checkForTonerChange(NetworkDevice device, DeviceDefinition devDef) throws Exception {
        for (Toner toner : device.printDevice.toners) {
            if (toner.possibleChangeLifecount >= 0 && toner.inconsistentCount == 0) {
                buildTonerChange(device, toner, false, devDef);
            }
        }
    }

    @Override
    public void checkForTonerChangeRequest(NetworkDevice device) throws Exception {
        for (Toner toner : device.printDevice.toners) {
            if (toner.inconsistentCount > 0 && toner.possibleChangeLifecount < 0) {
                buildTonerChangeRequest(device, toner);
            }
        }
    }

    @Override
    public void buildInitialTonerChanges(NetworkDevice device) throws Exception {
        for (Toner toner : device.printDevice.toners) {
            if (toner.lastChangeDate == null) {
                buildTonerChange(device, toner, false, null);
            }
        }
    }

    /** records the change of the supply (insert date and life count of the new one) and resets its order */
    @Override
    public void buildTonerChange(NetworkDevice device, Toner toner, boolean pack, DeviceDefinition devDef) throws Exception {
        TonerChangeHistory change = new TonerChangeHistory();
        change.tonerChangeId = store().getStore().getIdManager().getTonerChangeId();
        change.deviceId = device.deviceId;
        change.tonerId = toner.tonerId;
        change.insertLifecount = toner.possibleChangeLifecount >= 0 ? toner.possibleChangeLifecount : toner.currentLifecount();
        change.insertLevel = percentLevel(toner);
        change.recordTimestamp = now();
        store().getStore().persist("tonerchanges", change, toner);
        toner.lastChangeDate = change.recordTimestamp;
        toner.possibleChangeLifecount = -99999;
        toner.inconsistentCount = 0;
        toner.incLevels.clear();
        toner.clearLastOrder(true);
        store().persistDeviceFull(device);
    }

    @Override
    public TonerOrder buildTonerOrder(NetworkDevice device, Toner toner, boolean pack, boolean schedule,
            DeviceDefinition devDef) throws Exception {
        TonerOrder order = new TonerOrder();
        order.tonerOrderId = store().getStore().getIdManager().getTonerOrderId();
        order.deviceId = device.deviceId;
        order.tonerId = toner.tonerId;
        order.partId = toner.partId;
        order.tonerLevel = percentLevel(toner);
        order.deviceLifecount = toner.currentLifecount();
        order.manualOrder = !schedule;
        order.packOrder = pack;
        order.orderDate = now();
        order.recordTimestamp = order.orderDate;
        toner.isTonerOrdered = true;
        toner.isOrderCanceled = false;
        toner.lastOrderDate = order.orderDate;
        toner.updateTimestamp();
        store().getStore().persist("tonerorders", order);
        store().persistDeviceFull(device);
        return order;
    }

    /** an inconsistent level rise is held as a possible change until the next reading confirms it */
    @Override
    public void buildTonerChangeRequest(NetworkDevice device, Toner toner) throws Exception {
        toner.possibleChangeLifecount = toner.currentLifecount();
        toner.updateTimestamp();
        store().persistDeviceFull(device);
    }

    // ------------------------------------------------------------------------
    // groups
    // ------------------------------------------------------------------------

    @Override
    public GroupList getDeviceGroups() {
        return deviceGroups;
    }

    @Override
    public DeviceGroup getGroupById(String groupId) {
        return deviceGroups.getById(groupId);
    }

    @Override
    public void loadDeviceGroups() throws Exception {
        deviceGroups.getWriteLock();
        try {
            deviceGroups.clear();
            store().getStore().loadDeviceGroups(deviceGroups);
        } finally {
            deviceGroups.releaseWriteLock();
        }
    }

    /** groups below the folder path; with devices only the groups that hold managed devices */
    @Override
    public GroupList getDeviceGroups(String folderPath, boolean includeDevices) throws Exception {
        GroupList groups = new GroupList();
        for (DeviceGroup g : deviceGroups) {
            if (StringUtils.isNullOrEmpty(folderPath) || (g.folderPath != null && g.folderPath.startsWith(folderPath))) {
                if (!includeDevices || countDevices(g) > 0) {
                    groups.add(g);
                }
            }
        }
        return groups;
    }

    @Override
    public GroupList getDeviceGroupsWithCounter() throws Exception {
        GroupList groups = new GroupList();
        for (DeviceGroup g : deviceGroups) {
            if (countDevices(g) > 0) {
                groups.add(g);
            }
        }
        return groups;
    }

    private int countDevices(DeviceGroup group) {
        int count = 0;
        for (NetworkDevice d : managedDevices) {
            if (group.groupId.equals(d.groupId)) {
                count++;
            }
        }
        return count;
    }

    private DeviceGroup createGroup(String name, String folderPath, String contactId) throws Exception {
        DeviceGroup group = new DeviceGroup();
        group.groupName = name;
        group.folderPath = folderPath;
        group.contactId = contactId;
        group.updateTimestamp();
        store().persistDeviceGroup(group);
        deviceGroups.getWriteLock();
        try {
            deviceGroups.add(group);
        } finally {
            deviceGroups.releaseWriteLock();
        }
        return group;
    }

    @Override
    public DeviceGroup createGroupFromLocation(Location location, String folderPath, String contactPath, String name) throws Exception {
        return createGroup(name, StringUtils.isNullOrEmpty(folderPath) ? contactPath : folderPath, location.contactId);
    }

    @Override
    public DeviceGroup createGroupFromLocation(Location location, String name, String contactPath) throws Exception {
        return createGroupFromLocation(location, null, contactPath, name);
    }

    /** one group for each location that has none yet */
    @Override
    public void createGroupsFromLocations(LocationList locations) throws Exception {
        for (Location location : locations) {
            boolean exists = false;
            for (DeviceGroup g : deviceGroups) {
                exists |= location.contactId.equals(g.contactId);
            }
            if (!exists) {
                createGroupFromLocation(location, location.name1, "/");
            }
        }
    }

    @Override
    public void deleteGroup(DeviceGroup deviceGroup, String reason) throws Exception {
        for (NetworkDevice d : printDevices) {
            if (deviceGroup.groupId.equals(d.groupId)) {
                d.groupId = null;
                d.updateTimestamp();
                store().persistDeviceFull(d);
            }
        }
        store().getStore().delete("devicegroups", "groupId = ?", deviceGroup.groupId);
        store().getStore().delete("ipranges", "groupId = ?", deviceGroup.groupId);
        deviceGroups.getWriteLock();
        try {
            deviceGroups.remove(deviceGroup);
        } finally {
            deviceGroups.releaseWriteLock();
        }
        LogManager.logger.getLog().info("Device group " + deviceGroup.groupName + " deleted: " + reason);
    }

    // ------------------------------------------------------------------------
    // supply parts
    // ------------------------------------------------------------------------

    @Override
    public SupplyPartList getSupplyParts() {
        return supplyParts;
    }

    /**
     * Reads a supplies list: one part a row (rows split by rowsSeparator, a header row first), fields separated by
     * ';': partNo;partDescription;manufacturer;model;tonerColor;tonerDescription;tonerMaxLevel;supplyPagesReach
     */
    @Override
    public SupplyPartList loadSuppliesList(InputStream inputStream, String rowsSeparator) throws Exception {
        SupplyPartList list = new SupplyPartList();
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
        }
        // the lines were read with their ends as '\n', so a line end given as separator is one too
        String[] rows = text.toString().split(StringUtils.isNullOrEmpty(rowsSeparator) ? "\n" : rowsSeparator.replaceAll("\r\n?", "\n"));
        for (int i = 1; i < rows.length; i++) {
            String[] f = rows[i].trim().split(";", -1);
            if (f.length < 8 || StringUtils.isNullOrEmpty(f[0])) {
                continue;
            }
            SupplyPart part = new SupplyPart();
            part.partNo = f[0];
            part.partDescription = f[1];
            part.manufacturer = f[2];
            part.model = f[3];
            part.tonerColor = Integer.parseInt(f[4].trim());
            part.tonerDescription = f[5];
            part.tonerMaxLevel = Integer.parseInt(f[6].trim());
            part.supplyPagesReach = Integer.parseInt(f[7].trim());
            list.add(part);
        }
        return list;
    }

    private SupplyPart getPartByNo(String partNo) {
        for (SupplyPart p : supplyParts) {
            if (p.partNo != null && p.partNo.equals(partNo)) {
                return p;
            }
        }
        return null;
    }

    private void importPart(SupplyPart part) throws Exception {
        SupplyPart known = getPartByNo(part.partNo);
        part.partId = known != null ? known.partId : null;
        part.recordTimestamp = now();
        store().persistSupplyPart(part);
        if (known != null) {
            supplyParts.replace(part);
        } else {
            supplyParts.add(part);
        }
    }

    /** merges the list into the parts (by partNo); a full import removes the parts missing in the list */
    @Override
    public void importSuppliesList(SupplyPartList suppliesList, boolean fullImport) throws Exception {
        importNeededSupplyParts(suppliesList, fullImport, null);
    }

    @Override
    public void importNeededSupplyParts(SupplyPartList importedSuppliesList, boolean fullImport, Logger logger) throws Exception {
        for (SupplyPart part : importedSuppliesList) {
            importPart(part);
        }
        if (fullImport) {
            for (SupplyPart part : supplyParts.toArray(new SupplyPart[0])) {
                boolean listed = false;
                for (SupplyPart p : importedSuppliesList) {
                    listed |= p.partNo.equals(part.partNo);
                }
                if (!listed) {
                    store().deletePart(part);
                    supplyParts.delete(part);
                }
            }
        }
        reassignParts();
        if (logger != null) {
            logger.info("Imported " + importedSuppliesList.size() + " supply parts");
        }
    }

    /** gives every toner the part again, from the current part list */
    @Override
    public void resetSuppliesList() throws Exception {
        for (NetworkDevice d : printDevices) {
            if (d.printDevice != null) {
                for (Toner t : d.printDevice.toners) {
                    t.partId = null;
                    t.part = null;
                }
            }
        }
        reassignParts();
    }

    @Override
    public void clearSuppliesList() throws Exception {
        for (SupplyPart part : supplyParts.toArray(new SupplyPart[0])) {
            store().deletePart(part);
            supplyParts.delete(part);
        }
        resetSuppliesList();
    }

    @Override
    public void cleanUnusedParts() throws Exception {
        for (SupplyPart part : supplyParts.toArray(new SupplyPart[0])) {
            boolean used = false;
            for (NetworkDevice d : printDevices) {
                if (d.printDevice != null) {
                    for (Toner t : d.printDevice.toners) {
                        used |= part.partId.equals(t.partId);
                    }
                }
            }
            if (!used) {
                store().deletePart(part);
                supplyParts.delete(part);
            }
        }
    }

    @Override
    public void reassignParts() throws Exception {
        for (NetworkDevice d : printDevices) {
            if (d.printDevice != null) {
                for (Toner t : d.printDevice.toners) {
                    d.reassignPart(t);
                }
                store().persistDeviceFull(d);
            }
        }
    }

    @Override
    public void removeDuplicateSupplies() throws Exception {
        for (NetworkDevice d : printDevices) {
            removeDuplicateSupplies(d);
        }
    }

    /** keeps one toner per supply index */
    @Override
    public void removeDuplicateSupplies(NetworkDevice device) throws Exception {
        if (device.printDevice == null) {
            return;
        }
        List<Integer> seen = new ArrayList<>();
        boolean removed = false;
        for (Toner t : device.printDevice.toners.toArray(new Toner[0])) {
            if (seen.contains(t.tonerIndex)) {
                device.printDevice.toners.remove(t);
                removed = true;
            } else {
                seen.add(t.tonerIndex);
            }
        }
        if (removed) {
            device.updateTimestamp();
            store().persistDeviceFull(device);
        }
    }

    // ------------------------------------------------------------------------
    // scan results and settings
    // ------------------------------------------------------------------------

    /** rebuilds the device lists after a scan: managed and unmanaged follow the devices' license use */
    @Override
    public void buildFilterMap() throws Exception {
        printDevices.getWriteLock();
        try {
            managedDevices.clear();
            unmanagedDevices.clear();
            for (NetworkDevice d : printDevices) {
                (d.useLicense ? managedDevices : unmanagedDevices).add(d);
            }
        } finally {
            printDevices.releaseWriteLock();
        }
    }

    @Override
    public void setFoundPrintDevices(DeviceList devices) {
        foundPrintDevices = devices;
    }

    @Override
    public DeviceList getFoundPrintDevices() {
        return foundPrintDevices;
    }

    @Override
    public void setFoundOtherDevices(DeviceList devices) {
        foundOtherDevices = devices;
    }

    @Override
    public void setMissingPrintDevices(DeviceList devices) {
        missingPrintDevices = devices;
    }

    @Override
    public DeviceList getMissingPrintDevices() {
        return missingPrintDevices;
    }

    @Override
    public void setColorLevelCounterEnabled(boolean enabled) {
        colorLevelCounterEnabled = enabled;
    }

    @Override
    public void setExtendedCounterEnabled(boolean enabled) {
        extendedCounterEnabled = enabled;
    }
}
