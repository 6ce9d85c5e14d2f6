package components.core.pelsavel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;
import components.common.objectchanges.ObjectChangesList;
import components.core.contacts.Location;
import components.core.device.NetworkDevice;
import components.core.device.TonerThresholdValue;
import components.core.device.list.TonerLevelList;
import components.core.events.DeviceEvent;
import components.core.localagent.PrinterDetailInfo;
import components.core.sync.RemoteCommand;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Unknown JSON properties are skipped instead of failing the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "PelsaVelSyncData")
public class PelsaVelSyncData extends PelsaVelPackage implements Serializable {
    /**
     * A fixed id keeps Java-serialized packages readable for as long as it matches on both ends.
     */
    private static final long serialVersionUID = 8204835069345631062L;          //NOSONAR

    @XmlElement(required = true)
    public String masterAgentId;
    
    @XmlElement(required = true)
    public String dealerNo;
    
    @XmlElement(required = true)
    public String agentId;

    @XmlElement(required = true)
    public String targetAgentId;

    public String deviceSerial;
    public String deviceId;

    /**
     * No-argument constructor for the XML and JSON mappers.
     */
    protected PelsaVelSyncData() {  //NOSONAR
    }
    
    public PelsaVelSyncData(boolean waitForAck) {
        super(waitForAck);
    }

    public PelsaVelSyncData(String packageId) {
        super(packageId);
    }
    
    /**
     * Complete data sync collected from database
     */
    public boolean fullSync = false;
    
    /**
     * Result code of the sync
     */
    public int syncResult = 0;

    /**
     * Last and older records to keep for sync
     */
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp syncTimestamp = null;
    
    /**
     * Time of last data sync received from thin agent 
     */
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp lastDownSync = null; //NOSONAR
    
    /**
     * New sync time send by the SyncManagerServer
     */
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp serverSyncTime = null; //NOSONAR
    
    
    /**
     * Last time thin agent synced data to server
     */
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp lastUpSync = null; //NOSONAR

    /**
     * Last TIme MAX(timestamp) data was synced from thin agent
     */
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp deviceLastDownSync = null; //NOSONAR

    /**
     * Last TIme MAX(timestamp) data was synced to thin agent
     */
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp deviceLastUpSync = null; //NOSONAR    
    
    /**
     * New sync time send by the SyncManagerServer
     */
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp deviceServerSyncTime = null; //NOSONAR
    
    
    public Location agentLocation;
    
    public NetworkDevice smtpDeviceData;

    public PrinterDetailInfo localAgentDeviceData;
    
    public RemoteCommand remoteCommand; 

    /**
     * Required by PelsaVelClientList.addUpdateThinClient(), which stores this very object and
     * reads configData without null checks. configData is therefore created non-null by default.
     */
    public PelsaVelClient pelsaVelClient;
    
    /**
     * Null when no incremental toner levels are sent.
     */
    public TonerLevelList incTonerlevels = null;  // increamental tonerlevels
    
    public PelsaVelTonerList tonerExtraData = null;
    
    /**
     * Toner thresholds sent from a server to client or client to server
     */
    public List<TonerThresholdValue> orderThresholds = null;
    
    /**
     * Default value for linked device order threshold 
     */
    public String deviceOrderThreshold = "";
    
    /**
     * Default device icon
     */
    public String deviceIcon = "";
    
    /**
     * Config data from the thin agent or middleware
     */
    public PelsaVelClientConfig configData = new PelsaVelClientConfig();

    
    /**
     * Items that changed since the last syncs
     */
    @XmlElementWrapper(name = "changedItems")
    @XmlElement(name = "changedItems")
    public ObjectChangesList changedItems = new ObjectChangesList();
    
    /**
     * Device event
     */
    public DeviceEvent event = null;

}
