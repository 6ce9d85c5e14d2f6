/*
 * Keeps the master agent's registry of thin agents and of which thin agent owns each device, and
 * stores it as an XML file next to each client's separately saved config data. Two maps hold the
 * state: devicePelsaVelMap from device id to thin agent id, and thinAgents from agent id to its
 * client record. Incoming sync packages go through addUpdateThinClient, which merges their config
 * sections into the stored client before replacing it. Removing an agent walks the device map to
 * delete its devices and location through the master agent's handlers. load rebuilds the XML
 * state, each client's config, the location links and the transient sync times, and save writes
 * them back.
 */
package components.core.pelsavel;

import components.base.log.LogManager;
import components.base.mapper.XMLMapper;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.common.objectchanges.ObjectChangesList;
import components.core.device.NetworkDevice;
import components.core.device.list.DeviceList;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
public class PelsaVelClientList {

    /**
     * Several thin devices may map to the same agent id, so lookups by agent, as in
     * getAgentDevices and removeThinClient, scan every entry.
     */
    @XmlElement(name = "devicePelsaVelMap")
    protected Map<String,String> devicePelsaVelMap = new HashMap<>();  //Map to link devices to thin agents

    /**
     * Keyed by each client's agentId; addUpdateThinClient replaces the whole stored object on
     * every sync.
     */
    @XmlElement(name = "thinAgents")
    protected Map<String, PelsaVelClient> thinAgents = new HashMap<>();
    
    
    /**
     * Not written to the client list XML; load fills it from its own "deviceSyncTimes" file, and
     * it stays null when load gets an empty filename.
     */
    @XmlTransient
    protected PelsaVelSyncTimes deviceSyncTimes = null;

    public PelsaVelClientList() {
    }

    public ArrayList<PelsaVelClient> getClients() {
        // Returns a new list holding the current values, so sorting it in sortBy does not reorder
        // or change the map.
        return new ArrayList<>(thinAgents.values());
    }

    public PelsaVelSyncTimes getDeviceSyncTimes() {
        return deviceSyncTimes;
    }

    @XmlTransient
    public synchronized Map<String, PelsaVelClient> getThinAgentsMap() {
        // Returns the live map, not a copy; changes made through it change this list.
        return thinAgents;
    }

    @XmlTransient
    public synchronized Map<String, String> getDeviceMap() {
        return devicePelsaVelMap;
    }

    public synchronized void setDeviceMap(Map<String, String> devicePelsaVelMap) {
        // Replaces the map reference itself, so entries missing from the argument are dropped.
        this.devicePelsaVelMap = devicePelsaVelMap;
    }

    public synchronized void updateDeviceMap(Map<String, String> devicePelsaVelMap) {
        // Merges the given entries over the current map: existing devices keep their other links,
        // and a duplicate device id takes the new agent id.
        for (Map.Entry<String, String> entry : devicePelsaVelMap.entrySet()){
            this.devicePelsaVelMap.put(entry.getKey(), entry.getValue());
        }
        
    }
    
    /**
     * Add or update a Thin Agent Location in the Client List
     * @param syncData Thin Agent DataSync.
     * @throws Exception 
     */
    public void addUpdateThinClient(PelsaVelSyncData syncData) throws Exception {

        // The client record carries the master agent id from the package, so the stored object
        // names the agent it synced with.
        syncData.pelsaVelClient.masterAgentId = syncData.masterAgentId;
        
        
        // A first-time agent is stored exactly as received, stamped with the current time, and
        // none of the merge below runs for it.
        if (!thinAgents.containsKey(syncData.pelsaVelClient.agentId)){
            syncData.pelsaVelClient.agentAddedTimestamp = new Timestamp(new Date().getTime());
        } else {
            PelsaVelClient origClient = thinAgents.get(syncData.pelsaVelClient.agentId);
            // Each timestamp the package leaves null falls back to the stored value, so a partial
            // package does not erase known sync times.
            if (syncData.pelsaVelClient.agentAddedTimestamp == null){
                syncData.pelsaVelClient.agentAddedTimestamp = origClient.agentAddedTimestamp;
            }
            if (syncData.pelsaVelClient.upSyncTimestamp == null){
                syncData.pelsaVelClient.upSyncTimestamp = origClient.upSyncTimestamp;
            }
            if (syncData.pelsaVelClient.downSyncTimestamp == null){
                syncData.pelsaVelClient.downSyncTimestamp = origClient.downSyncTimestamp;
            }
            if (syncData.pelsaVelClient.serverSyncTime == null){
                syncData.pelsaVelClient.serverSyncTime = origClient.serverSyncTime;
            }
            if (syncData.pelsaVelClient.lastFullSync == null){
                syncData.pelsaVelClient.lastFullSync  = origClient.lastFullSync;
            }
            
            // The change list always comes from the stored client; anything the incoming client
            // carried is discarded here.
            syncData.pelsaVelClient.configData.changedItems = origClient.configData.changedItems;
            
            //start from the stored config
            syncData.pelsaVelClient.configData.networkConfig = origClient.configData.networkConfig;
            // After this block every section holds the stored value, so a section the package
            // omits keeps its previous config, and the null checks further down mean "nothing
            // stored yet".
            syncData.pelsaVelClient.configData.trackingConfig = origClient.configData.trackingConfig;
            syncData.pelsaVelClient.configData.snmpConfig = origClient.configData.snmpConfig;
            syncData.pelsaVelClient.configData.backupConfig = origClient.configData.backupConfig;
            syncData.pelsaVelClient.configData.syncConfig = origClient.configData.syncConfig;
            syncData.pelsaVelClient.configData.updateConfig = origClient.configData.updateConfig;
            
            // The stored client may have no change list; one is created so the merge calls below
            // always get a non-null list.
            if (syncData.pelsaVelClient.configData.changedItems == null){
                syncData.pelsaVelClient.configData.changedItems = new ObjectChangesList();
            }
            
            // On a full sync, recorded changes are pruned with removeByTimestamp against
            // syncTimestamp, or emptied entirely when the package has no timestamp.
            if (syncData.fullSync){
                if (syncData.syncTimestamp != null) {
                    syncData.pelsaVelClient.configData.changedItems.removeByTimestamp(syncData.syncTimestamp);
                } else {
                    syncData.pelsaVelClient.configData.changedItems.clear();
                }
            }
            
            if (syncData.configData.networkConfig == null) {
                syncData.pelsaVelClient.configData.networkConfig = origClient.configData.networkConfig;
            } else {
                // A full sync, or no stored section, takes the incoming section whole and
                // refreshes its timestamp with updateTimestamp.
                if (syncData.fullSync || syncData.pelsaVelClient.configData.networkConfig == null) {
                    syncData.pelsaVelClient.configData.setNetworkConfig(syncData.configData.networkConfig, false);
                    syncData.pelsaVelClient.configData.networkConfig.updateTimestamp();
                } else {
                    // Otherwise the incoming section is merged into the stored one with
                    // syncPropertyChanges, using both the stored change list and the package's
                    // change list, and the result replaces the stored section.
                    syncData.pelsaVelClient.configData.setNetworkConfig(
                            syncData.configData.networkConfig.syncPropertyChanges(
                                    syncData.pelsaVelClient.configData.getNetworkConfig(), 
                                    syncData.pelsaVelClient.configData.changedItems, 
                                    syncData.configData.changedItems), false);
                    // After the merge the section's timestamp is raised through updateMaxTimestamp
                    // using the incoming record timestamp.
                    syncData.pelsaVelClient.configData.getNetworkConfig().updateMaxTimestamp(syncData.configData.networkConfig.getRecordTimestamp());
                }
            }
            
            // Tracking config follows the same three cases as the network config: keep stored,
            // replace whole, or merge with syncPropertyChanges.
            if (syncData.configData.trackingConfig == null) {
                syncData.pelsaVelClient.configData.trackingConfig = origClient.configData.trackingConfig;
            } else {
                if (syncData.fullSync || syncData.pelsaVelClient.configData.trackingConfig == null) {
                    syncData.pelsaVelClient.configData.setTrackingConfig(syncData.configData.trackingConfig, false);
                    syncData.pelsaVelClient.configData.trackingConfig.updateTimestamp();
                } else {
                    syncData.pelsaVelClient.configData.setTrackingConfig(
                            syncData.configData.trackingConfig.syncPropertyChanges(
                                    syncData.pelsaVelClient.configData.getTrackingConfig(), 
                                    syncData.pelsaVelClient.configData.changedItems, 
                                    syncData.configData.changedItems), false);
                    syncData.pelsaVelClient.configData.getTrackingConfig().updateMaxTimestamp(syncData.configData.trackingConfig.getRecordTimestamp());
                }
            }
            

            // SNMP config uses the same keep, replace or merge rule as the sections above.
            if (syncData.configData.snmpConfig == null) {
                syncData.pelsaVelClient.configData.snmpConfig = origClient.configData.snmpConfig;
            } else {
                if (syncData.fullSync || syncData.pelsaVelClient.configData.snmpConfig == null) {
                    syncData.pelsaVelClient.configData.setSnmpConfig(syncData.configData.snmpConfig, false);
                    syncData.pelsaVelClient.configData.snmpConfig.updateTimestamp();
                } else {
                    syncData.pelsaVelClient.configData.setSnmpConfig(
                            syncData.configData.snmpConfig.syncPropertyChanges(
                                    syncData.pelsaVelClient.configData.getSnmpConfig(), 
                                    syncData.pelsaVelClient.configData.changedItems, 
                                    syncData.configData.changedItems), false);
                    syncData.pelsaVelClient.configData.getSnmpConfig().updateMaxTimestamp(syncData.configData.snmpConfig.getRecordTimestamp());
                }
            }
            

            // Backup config uses the same keep, replace or merge rule as the sections above.
            if (syncData.configData.backupConfig == null) {
                syncData.pelsaVelClient.configData.backupConfig = origClient.configData.backupConfig;
            } else {
                if (syncData.fullSync || syncData.pelsaVelClient.configData.backupConfig == null) {
                    syncData.pelsaVelClient.configData.setBackupConfig(syncData.configData.backupConfig, false);
                    syncData.pelsaVelClient.configData.backupConfig.updateTimestamp();
                } else {
                    syncData.pelsaVelClient.configData.setBackupConfig(
                            syncData.configData.backupConfig.syncPropertyChanges(
                                    syncData.pelsaVelClient.configData.getBackupConfig(), 
                                    syncData.pelsaVelClient.configData.changedItems, 
                                    syncData.configData.changedItems), false);
                    syncData.pelsaVelClient.configData.getBackupConfig().updateMaxTimestamp(syncData.configData.backupConfig.getRecordTimestamp());
                }
            }

            
            // Unlike the other sections, the non-full-sync branch for sync config does not call
            // syncPropertyChanges: the incoming config replaces the stored one, and only the
            // timestamp step differs from the full-sync branch.
            if (syncData.configData.syncConfig == null) {
                syncData.pelsaVelClient.configData.syncConfig = origClient.configData.syncConfig;
            } else {
                if (syncData.fullSync || syncData.pelsaVelClient.configData.syncConfig == null) {
                    syncData.pelsaVelClient.configData.setSyncConfig(syncData.configData.syncConfig, false);
                    syncData.pelsaVelClient.configData.syncConfig.updateTimestamp();
                } else {
                    syncData.pelsaVelClient.configData.setSyncConfig(syncData.configData.syncConfig, false);
                    syncData.pelsaVelClient.configData.getSyncConfig().updateMaxTimestamp(syncData.configData.syncConfig.getRecordTimestamp());
                }
            }
            

            
            // Update config uses the same keep, replace or merge rule as network, tracking, SNMP
            // and backup config.
            if (syncData.configData.updateConfig == null) {
                syncData.pelsaVelClient.configData.updateConfig = origClient.configData.updateConfig;
            } else {
                if (syncData.fullSync || syncData.pelsaVelClient.configData.updateConfig == null) {
                    syncData.pelsaVelClient.configData.setUpdateConfig(syncData.configData.updateConfig, false);
                    syncData.pelsaVelClient.configData.updateConfig.updateTimestamp();
                } else {
                    syncData.pelsaVelClient.configData.setUpdateConfig(
                            syncData.configData.updateConfig.syncPropertyChanges(
                                    syncData.pelsaVelClient.configData.getUpdateConfig(), 
                                    syncData.pelsaVelClient.configData.changedItems, 
                                    syncData.configData.changedItems), false);
                    syncData.pelsaVelClient.configData.getUpdateConfig().updateMaxTimestamp(syncData.configData.updateConfig.getRecordTimestamp());
                }
            }
            
            
            // Clearing syncTimestamp in the package signals the caller that the record is still
            // incomplete.
            if (syncData.pelsaVelClient.hasMissingConfigData()){
                //do a full sync next sync cycle
                syncData.syncTimestamp = null;
            }
        }
        
        // The incoming client object, now carrying the merged config and timestamps, replaces the
        // stored one under the same agent id.
        thinAgents.put(syncData.pelsaVelClient.agentId,syncData.pelsaVelClient);
        
    }
    
    /**
     * Add a device to the device list. Linking deviceId to Thin Agent. Not for Master Agent devices!!!
     * @param deviceId Device to add
     * @param agentId the thin agent
     */
    public void addThinDevice(String deviceId, String agentId){
        // A device already linked to another agent is moved to this one, because put overwrites
        // the key.
        devicePelsaVelMap.put(deviceId, agentId);
    }
    
    /**
     * Remove a device from the lists.
     * @param deviceId Device to remove
     */
    public void removeThinDevice(String deviceId){
        // Also drops the device's sync times when they were loaded; the agent map itself is left
        // unchanged.
        if (devicePelsaVelMap.containsKey(deviceId)) {
            devicePelsaVelMap.remove(deviceId);
        }
        
        if (deviceSyncTimes != null) {
            deviceSyncTimes.removeThinDevice(deviceId);
        }
    }
    
    /**
     * Remove a thin agent together with its devices and its location.
     * @param agentId
     * @throws java.lang.Exception
     */
    public void removeThinClient(String agentId, String userName) throws Exception{
        
        // Devices and locations of thin agents live in the master agent's handlers, so every
        // deletion below goes through the current config's agent id.
        String masterAgentId = ConfigManager.getCurrentConfig().getAgentId();
        
        // Iterates over a copy of the entries because removeThinDevice and remove change
        // devicePelsaVelMap during the loop, which would break iteration over the live entry set.
        List<Map.Entry<String,String>> deviceEntries = new ArrayList<>(devicePelsaVelMap.entrySet());
        
        for (Map.Entry<String,String> entry : deviceEntries){
            if (entry.getValue().equals(agentId)){
                // A known device is deleted with the user name given, its stored object changes
                // are cleared, and its map and sync-time entries are removed.
                if (AgentManager.getInstance().getDeviceHandler(masterAgentId).getDeviceById(entry.getKey())!=null){
                    AgentManager.getInstance().getDeviceHandler(masterAgentId).deleteDevice(AgentManager.getInstance().getDeviceHandler(masterAgentId).getDeviceById(entry.getKey()), userName);
                    AgentManager.getInstance().getStoreHandler(masterAgentId).clearObjectChanges(entry.getKey());
                    removeThinDevice(entry.getKey());
                } else {
                    //if the device isn't found only delete the device entry
                    devicePelsaVelMap.remove(entry.getKey());
                }
                
            }
        }
        // The agent's location is deleted, and its object changes cleared, only if the contact
        // handler still finds it; the client entry is removed in either case.
        if (thinAgents.get(agentId)!=null) {
            if (AgentManager.getInstance().getContactHandler(masterAgentId).getLocations().getById(thinAgents.get(agentId).locationId)!=null){
                AgentManager.getInstance().getContactHandler(masterAgentId).deleteLocation(AgentManager.getInstance().getContactHandler(masterAgentId).getLocations().getById(thinAgents.get(agentId).locationId));
                AgentManager.getInstance().getStoreHandler(masterAgentId).clearObjectChanges(thinAgents.get(agentId).locationId);
            }
            thinAgents.remove(agentId);
        }
        
    }
    
    /**
     * Get a device's pelsaVel ID.
     * @param deviceId
     * @return The pelsaVel ID. Empty string if device wasn't found.
     */
    public String getDeviceAgentId(String deviceId){
        if (devicePelsaVelMap.containsKey(deviceId)){
            return devicePelsaVelMap.get(deviceId);
        } else {
            return "";
        }
    }    
    
    /**
     * Get a thin agent client object by id.
     * @param agentId the thin agent id
     * @return The PelsaVelClient. Null if not found.
     */
    public PelsaVelClient getPelsaVelClient(String agentId){
        // An unknown id gives null here, while getDeviceAgentId answers a missing device with an
        // empty string.
        if (thinAgents.containsKey(agentId)) {
            return thinAgents.get(agentId);
        } else {
            return null;
        }
    }
    
    /**
     * Returns a list of all devices connected to a thin agent with a specific ID.
     * @param agentId Agent ID
     * @param devices
     * @return List of devices
     */
    public DeviceList getPelsaVelDevices(String agentId, DeviceList devices) throws Exception{
        // Devices linked to the agent but absent from the given list are logged as warnings and
        // left out, so the result can be shorter than the set of links.
        DeviceList res = new DeviceList();
        Set<String> deviceIdSet = getAgentDevices(agentId);
        for (String deviceId : deviceIdSet) {
            NetworkDevice device = devices.getById(deviceId);
            if (device != null) {
                res.add(device);
            } else {
                LogManager.logger.getLog().warning("PelsaVel: " + agentId + " Device with deviceId: " + deviceId + " not found. Skipping device");
            }
        }
        return res;
    }

    private synchronized Set<String> getAgentDevices(String agentId) {
        // Objects.equals keeps a null agent id in the map from throwing, and matches only entries
        // whose value is null when agentId is null.
        return devicePelsaVelMap.entrySet().stream().filter(entry -> Objects.equals(entry.getValue(), agentId)).map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    /**
     * Sets one flag on every client; save turns it on only while the XML is written.
     */
    private synchronized void setHideConfigData(boolean hide) {
        for (PelsaVelClient client : thinAgents.values()) {
            client.hideConfigData=hide;
        }
    }
    
    public synchronized void save(String filename, String agentId) throws Exception{
        // The file lives in the agent's config path as filename plus ".xml"; load builds the same
        // path, so both calls must use the same name and agent id.
        String path = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getConfigPath() + "/" + filename + ".xml";
        
        // The finally block resets the flag even when writing fails, so clients never stay hidden
        // after an exception.
        setHideConfigData(true);
        try {
            // Writes the whole list, both maps, with a 64 KiB buffer; deviceSyncTimes is transient
            // and is not written here.
            XMLMapper.toXMLFileBuffered(this, path, 65536);
        } finally {
            setHideConfigData(false);
        }

        //Save the Config Data
        for(PelsaVelClient client : thinAgents.values()){
            // Each client's config data is saved separately, keyed by the agent id and the
            // client's own agentId, after the list file has been written.
            client.configData.save(agentId, client.agentId);
        }
    }
    
    public static PelsaVelClientList load(String filename, String agentId) throws Exception{
        // With no filename the result is empty and deviceSyncTimes stays null, so removeThinDevice
        // then skips the sync-time step.
        if (StringUtils.isNullOrEmpty(filename)) {
            return new PelsaVelClientList();
        }

        String path = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getConfigPath() + "/" + filename + ".xml";
        
        // A missing file is not an error: the result is an empty list that still gets its sync
        // times loaded.
        if (Files.exists(Paths.get(path, ""), LinkOption.NOFOLLOW_LINKS)) {
            PelsaVelClientList res = XMLMapper.fromXMLFile(path, PelsaVelClientList.class);
            
            for (PelsaVelClient client : res.thinAgents.values()) {
                // Config data is read per client with the same keys save used, so the XML file and
                // the config files must stay in step.
                client.configData.load(agentId, client.agentId);
            }
            
            // The location object is not part of the XML and is looked up again here by
            // locationId; without this, sorting by location number would see null locations.
            res.updateLocations(agentId);
            
            res.deviceSyncTimes = PelsaVelSyncTimes.load("deviceSyncTimes", agentId);
            return res;
        } else {
            PelsaVelClientList res = new PelsaVelClientList();
            res.deviceSyncTimes = PelsaVelSyncTimes.load("deviceSyncTimes", agentId);
            return res;
        }     
    }
    
    public void updateLocations(String agentId) throws InterruptedException{
        for (PelsaVelClient client : thinAgents.values()) {
            // A locationId the contact handler does not know leaves location set to whatever
            // getById returns for it.
            client.location = AgentManager.getInstance().getContactHandler(agentId).getLocations().getById(client.locationId);
        }
    }
    
    public boolean isThinLocation(String locationId) throws InterruptedException{
        for (PelsaVelClient client : thinAgents.values()) {
            // Matching ignores case, so "ab12" and "AB12" count as the same location.
            if (client.locationId.equalsIgnoreCase(locationId)) return true;
        }
        return false;
    }
    
    /**
     * Marks clients whose last full sync is strictly later than lastSync; for example,
     * lastFullSync 10:05 against lastSync 10:00 sets cleanFirst, while 10:00 against 10:00 clears
     * it.
     */
    public void checkFullsync(Timestamp lastSync){
        // A null lastSync returns at once and leaves every client's cleanFirst flag as it was.
        if (lastSync == null) return;
        for(PelsaVelClient client : thinAgents.values()){
            client.cleanFirst = false;
            if ((client.lastFullSync != null) && (client.lastFullSync.after(lastSync) == true)) {
                client.cleanFirst = true;
            }
        }
    }
    
    /**
     * Orders clients by turning a named property into a string for each client and comparing the
     * strings, so numeric fields are padded until string order matches number order.
     */
    public class StringSortComparator implements Comparator<PelsaVelClient>  {
        private String property;
        private String direction;
 
	/**
	 * This pattern writes the most significant field first, so formatted build dates sort in time
	 * order as plain strings.
	 */
	private DateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
        public StringSortComparator(String property, String direction)  
        {  
            super();
            this.property = property;
            this.direction = direction;
        }  

        @Override
        public int compare(PelsaVelClient o1, PelsaVelClient o2)  
        {
            String val1 = "";
            String val2 = "";
            switch (property){
                // Both values stay empty, so compare returns 0; Collections.sort is stable and
                // keeps the current order.
                case "fullCustomerName":
                    break;
                case "syncStatusUp":
                    // Adds the up and down sync status values and pads them to seven digits; for
                    // example 5 and 12 become "0000005" and "0000012", which then sort as numbers.
                    val1 = String.format("%07d", (o1.getSyncStatusUpCompare() + o1.getSyncStatusDownCompare()));
                    val2 = String.format("%07d", (o2.getSyncStatusUpCompare() + o2.getSyncStatusDownCompare()));
                    break;
                case "managedDevices":
                    // Sorts by the total of managed and unmanaged devices, padded to twelve
                    // characters; 9 and 10 become "000000000009" and "000000000010", whereas
                    // unpadded "9" would sort after "10".
                    val1 = StringUtils.padLeft(String.valueOf(o1.managedDevices + o1.unmanagedDevices), "0", 12);
                    val2 = StringUtils.padLeft(String.valueOf(o2.managedDevices + o2.unmanagedDevices), "0", 12);
                    break;
                case "diskSpace":
                    val1 = StringUtils.padLeft(String.valueOf(o1.agentDiskFreeSpace), "0", 12);
                    val2 = StringUtils.padLeft(String.valueOf(o2.agentDiskFreeSpace), "0", 12);
                    break;
                case "LocationCity":
                    val1 = o1.getLocationSort();
                    val2 = o2.getLocationSort();
                    break;
                case "locationNo":
                    // A missing location is padded as an empty contact number.
                    val1 = StringUtils.padLeft(o1.location == null ? "" : o1.location.contactNo, "0", 12);
                    val2 = StringUtils.padLeft(o2.location == null ? "" : o2.location.contactNo, "0", 12);
                    // When either side pads to twelve zeros, both sides fall back to agentId, so
                    // clients without a contact number still compare consistently.
                    if ((val1.equals("000000000000") == true) || (val2.equals("000000000000") == true)) { 
                        val1 = o1.agentId;
                        val2 = o2.agentId; 
                    }
                    break;
                case "agentIP":
                    try {
                        String ip1 = (String) BeanUtils.getProperty(o1, property);
                        String ip2 = (String) BeanUtils.getProperty(o2, property);
                        if (!StringUtils.isNullOrEmpty(ip1)){
                            String[] ips1 = ip1.split("\\.");
                            val1 = ips1.length == 4 ? String.format("%3s.%3s.%3s.%3s", ips1[0], ips1[1], ips1[2], ips1[3]) : ip1;
                        }
                        if (!StringUtils.isNullOrEmpty(ip2)){
                            String[] ips2 = ip2.split("\\.");
                            val2 = ips2.length == 4 ? String.format("%3s.%3s.%3s.%3s", ips2[0], ips2[1], ips2[2], ips2[3]) : ip2;
                        }                    
                        
                    } catch (IllegalAccessException | NoSuchFieldException  ex) {
                        //unreadable property: compare as empty
                    }
                    break;
                case "agentSysArch":
                    // This sort key is the JRE version field, not a separate architecture field;
                    // null becomes empty.
                    val1 = o1.agentJREVersion;
                    val2 = o2.agentJREVersion;
                    if (StringUtils.isNullOrEmpty(val1) == true) val1 = "";
                    if (StringUtils.isNullOrEmpty(val2) == true) val2 = "";
                    break;
                case "agentVersion":
                    // Uses the first of build date, build string and version that is not empty,
                    // and an empty string if none is set; one client may be compared by date while
                    // the other is compared by build string.
                    if (o1.agentBuildDate != null) {
                        val1 = dateFormat.format(o1.agentBuildDate);
                    }
                    if (o2.agentBuildDate != null) {
                        val2 = dateFormat.format(o2.agentBuildDate);
                    }
                    if (StringUtils.isNullOrEmpty(val1) == true) {
                        val1 = o1.agentBuild;
                    }
                    if (StringUtils.isNullOrEmpty(val2) == true) {
                        val2 = o2.agentBuild;
                    }
                    
                    if (StringUtils.isNullOrEmpty(val1) == true) {
                        val1 = o1.agentVersion;
                    }
                    if (StringUtils.isNullOrEmpty(val2) == true) {
                        val2 = o2.agentVersion;
                    }
                    if (StringUtils.isNullOrEmpty(val1) == true) {
                        val1 = "";
                    }
                    if (StringUtils.isNullOrEmpty(val2) == true) {
                        val2 = "";
                    }
                    break;
                default:
                    // Any other property is read by name through BeanUtils and compared through
                    // its toString value; a null value compares as empty.
                    try {
                        Object op1 = BeanUtils.getProperty(o1, property);
                        Object op2 = BeanUtils.getProperty(o2, property);
                        if (op1 != null) {
                            val1 = op1.toString();
                        }
                        if (op2 != null) {
                            val2 = op2.toString();
                        }                    
                    
                    } catch (IllegalAccessException | NoSuchFieldException  ex) {
                        //unreadable property: compare as empty
                    }
                    break;
            }
  
            // Only "ASC" in any case sorts ascending; every other direction value reverses the
            // comparison.
            if (direction.toUpperCase().equals("ASC")) {
                return val1.compareTo(val2);
            } else {
                return val2.compareTo(val1);
            }
        } 
    }    
    
    public ArrayList<PelsaVelClient> sortBy(Map<String,String> sort) throws InterruptedException {
        ArrayList<PelsaVelClient> clients = getClients();
        
        // Uses only the first entry the map iterates as property and direction; a map with several
        // entries sorts by whichever entry HashMap or the given map type returns first.
        Collections.sort(clients, new StringSortComparator(sort.entrySet().iterator().next().getKey(), sort.entrySet().iterator().next().getValue()));
        return clients;
    }    
    
    
}
