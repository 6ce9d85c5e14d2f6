package components.core.device;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.locking.ReadWriteLockObject;
import components.base.mapper.TimestampAdapter;
import components.common.contacts.Contact;
import components.common.mapper.JSONMapper;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;
import components.core.configuration.SnmpSetting;
import components.core.configuration.TrackingConfig;
import components.core.contacts.Location;
import components.core.contacts.LocationList;
import components.core.contacts.RecipientGroup;
import components.core.device.enums.DeviceTypes;
import components.core.device.list.SupplyPartList;
import components.core.manager.AgentManager;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A device found on the network. Printers and scanners carry their print data in {@link #printDevice}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = Visibility.PUBLIC_ONLY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@XmlRootElement
public class NetworkDevice extends ReadWriteLockObject implements Serializable {
    private static final long serialVersionUID = 1L;

    public String deviceId;
    public String agentId;
    @ObjectPropertyChange
    public String name;
    public String hostName;
    public String ipAddress;
    public int ipAddressType;
    public String macAddress;
    public String manufacturer;
    public String model;
    /** manufacturer and model set by the customer, they win over the fetched ones */
    @ObjectPropertyChange
    public String cmanufacturer;
    @ObjectPropertyChange
    public String cmodel;
    /** id of the SnmpSetting to use, "-1" = detect */
    @ObjectPropertyChange
    public String snmpConfigId = "-1";
    public int deviceType = DeviceTypes.Unknown.getValue();
    @ObjectPropertyChange
    public String groupId;
    /** group id found by ip address during a scan, before the device is stored */
    public String preGroupId;
    @ObjectPropertyChange
    public String contactId;
    @ObjectPropertyChange
    public String managerId;
    @ObjectPropertyChange
    public String managerGroupId;
    @ObjectPropertyChange
    public int contractType;
    @ObjectPropertyChange
    public String tonerThresholdId;

    @ObjectPropertyChange
    public boolean useLicense = true;
    public boolean hasLicense = false;
    public boolean isReachable = false;
    public boolean ippIconFailed = false;
    public boolean statusWidgetDeployed = false;
    public boolean deleted = false;
    /** bit set of {@link components.core.device.enums.TrackingWarningFlags} */
    public int trackingWarningFlags = 0;

    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp deviceAdded;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp lastIpUpdate;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;

    /** what the next SNMP update fetches; not synced */
    public transient DeviceUpdateOptions updateOptions = new DeviceUpdateOptions();

    public PrintDevice printDevice;

    protected NetworkDevice() {
    }

    public NetworkDevice(String agentId) {
        this.agentId = agentId;
    }

    public boolean isPrinter() {
        return deviceType == DeviceTypes.Printer.getValue() || deviceType == DeviceTypes.KyoLocalAgent.getValue()
                || deviceType == DeviceTypes.SCLocalAgent.getValue();
    }

    public boolean isScanner() {
        return deviceType == DeviceTypes.Scanner.getValue();
    }

    public void initPrintDevice() {
        if (printDevice == null) {
            printDevice = new PrintDevice();
        }
        printDevice.initLists(this);
    }

    /**
     * Links all child objects (toners, levels, alerts, trays) to the given device, e.g. after deserialisation.
     */
    public void setParent(NetworkDevice parent) {
        if (printDevice != null) {
            printDevice.initLists(parent);
        }
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
        if (printDevice != null) {
            for (Toner t : printDevice.toners) {
                t.agentId = agentId;
            }
        }
    }

    public void updateTimestamp() {
        recordTimestamp = new Timestamp(System.currentTimeMillis());
    }

    public String getDeviceLogEntry() {
        return String.format("%s/%s - %s/%s", name, ipAddress, manufacturer, model);
    }

    public String getDeviceLogShort() {
        return String.format("%s/%s", name, ipAddress);
    }

    public void getWriteLock(Logger log) throws InterruptedException {
        if (log != null) {
            log.finest("Wait for write lock on device: " + getDeviceLogShort());
        }
        getWriteLock();
    }

    public void releaseWriteLock(Logger log) {
        releaseWriteLock();
        if (log != null) {
            log.finest("Released write lock on device: " + getDeviceLogShort());
        }
    }

    public SnmpSetting getSnmpSetting() {
        return AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().getSetting(snmpConfigId);
    }

    public DeviceGroup getGroup() {
        return AgentManager.getInstance().getDeviceHandler(agentId).getDeviceGroups().getById(groupId);
    }

    /** the device's location: its own, "-1" its group's, where neither is set the agent's own (the first) */
    public Contact getContact() {
        LocationList locations = AgentManager.getInstance().getContactHandler(agentId).getLocations();
        DeviceGroup group = "-1".equals(contactId) ? getGroup() : null;
        Location location = locations.getById(group != null ? group.contactId : contactId);
        return location != null ? location : locations.get(0);
    }

    /** recipient groups managing the device: the assigned one, else all */
    @XmlTransient
    public List<RecipientGroup> getManagerGroups() {
        List<RecipientGroup> res = new ArrayList<RecipientGroup>();
        for (RecipientGroup g : AgentManager.getInstance().getContactHandler(agentId).getRecipientGroups()) {
            if (managerGroupId == null || managerGroupId.isEmpty() || managerGroupId.equals(g.groupId)) {
                res.add(g);
            }
        }
        return res;
    }

    /** the assigned manager among the ticket recipients of the manager groups, else the first one */
    public Contact getManager() {
        Contact first = null;
        for (RecipientGroup g : getManagerGroups()) {
            for (Contact c : g.getRecipientsTicket()) {
                if (managerId != null && managerId.equals(c.contactId)) {
                    return c;
                }
                if (first == null) {
                    first = c;
                }
            }
        }
        return first;
    }

    /**
     * Gives the toner the supply part of the part list that matches it (after its max level or description changed).
     */
    public void reassignPart(Toner toner) throws Exception {
        SupplyPartList parts = AgentManager.getInstance().getDeviceHandler(agentId).getSupplyParts();
        SupplyPart part = parts.getById(toner.partId);
        if (part == null || !part.matches(this, toner)) {
            SupplyPart found = parts.find(this, toner);
            if (found != null) {
                part = found;
            }
        }
        if (part == null) {
            // no listed part: the toner gets a part of its own (a master may send its part in place of it)
            part = new SupplyPart();
            part.manufacturer = manufacturer;
            part.model = model;
            part.tonerColor = toner.tonerColor;
            part.tonerDescription = toner.tonerDescription;
            part.partDescription = toner.tonerDescription;
            part.tonerMaxLevel = toner.tonerMaxLevel;
            part.recordTimestamp = new Timestamp(System.currentTimeMillis());
            AgentManager.getInstance().getStoreHandler(agentId).persistSupplyPart(part);
            parts.add(part);
        }
        if (part != null) {
            toner.part = part;
            toner.partId = part.partId;
            toner.updateTimestamp();
        }
    }

    /** a toner waits for the confirmation of a possible supply change */
    public boolean hasHeldChange() {
        if (printDevice != null) {
            for (Toner t : printDevice.toners) {
                if (t.possibleChangeLifecount >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private TrackingConfig tracking() {
        return AgentManager.getInstance().getConfigHandler(agentId).getTrackingConfig();
    }

    public boolean isFetchTonerLevels() {
        return tracking().isTrackSuppliesLevels();
    }

    public boolean isFetchCounters() {
        return tracking().isTrackCounters();
    }

    public boolean isFetchTrays() {
        return tracking().isTrackTrays();
    }

    public boolean isFetchCovers() {
        return tracking().isTrackCovers();
    }

    public boolean isFetchStatus() {
        return tracking().isTrackStatus();
    }

    public boolean isFetchAlerts() {
        return tracking().isTrackAlerts();
    }

    /** options of a manual full update */
    public static boolean setFullUpdateOptions(NetworkDevice device) {
        device.updateOptions = device.tracking().getFullUpdateOptions(device);
        return device.updateOptions.any();
    }

    /** options of the counter and level tracking */
    public static boolean setUpdateOptions(NetworkDevice device) {
        device.updateOptions = device.tracking().getDataUpdateOptions(device);
        return device.updateOptions.any();
    }

    /** options of the status tracking */
    public static boolean setStatusUpdateOptions(NetworkDevice device) {
        device.updateOptions = device.tracking().getStatusUpdateOptions(device);
        return device.updateOptions.any();
    }

    /** options to identify a new or not yet scanned device */
    public static boolean setDeviceAddOptions(NetworkDevice device) {
        device.updateOptions = device.tracking().getNewDeviceOptions(device);
        return device.updateOptions.any();
    }

    /**
     * Copy of the device for the upstream sync. Without history the alerts, counters and toner levels are left out
     * (the caller adds them); with history only the records changed after {@code since} are kept.
     */
    public NetworkDevice cloneForSync(boolean withHistory, boolean withToners, ObjectChangesList changes, Timestamp since) throws Exception {
        NetworkDevice clone = JSONMapper.fromJSON(JSONMapper.toJSON(this), NetworkDevice.class);
        clone.setParent(clone);
        if (clone.printDevice != null) {
            if (!withToners) {
                clone.printDevice.toners.clear();
            }
            if (withHistory && since != null) {
                clone.printDevice.alerts.removeIf(a -> a.recordTimestamp != null && a.recordTimestamp.compareTo(since) <= 0);
                clone.printDevice.counters.removeIf(c -> c.recordTimestamp != null && c.recordTimestamp.compareTo(since) <= 0);
            } else if (!withHistory) {
                clone.printDevice.alerts.clear();
                clone.printDevice.counters.clear();
            }
            for (Toner t : clone.printDevice.toners) {
                if (!withHistory) {
                    t.tonerLevels.clear();
                } else if (since != null) {
                    t.tonerLevels.removeIf(l -> l.recordTimestamp != null && l.recordTimestamp.compareTo(since) <= 0);
                }
            }
        }
        if (changes != null && changes.getDeletions(deviceId, getClass().getSimpleName()).size() > 0) {
            clone.deleted = true;
        }
        return clone;
    }
}
