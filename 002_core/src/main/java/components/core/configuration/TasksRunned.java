/*
 * Stores an agent's runtime bookkeeping: when scans, syncs, startups, stops, update checks and
 * device updates last ran, plus database and sync failure state. Every accessor and the save
 * method are synchronized on the instance, so a save never runs while a field is half-changed
 * through these methods. The update* methods stamp a field with the current clock time. save
 * writes the whole object to an XML file under the given directory. It can refresh the timestamp
 * first and keep a backup of the previous file, and it refuses to run during shutdown unless told
 * to ignore that lock.
 */
package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;
import components.base.mapper.XMLMapper;
import components.base.utils.FileUtils;
import components.core.manager.LockManager;

import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Serialized as an XML root element; unknown JSON properties are ignored on reading instead of
 * failing.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class TasksRunned extends LockedConfig {
	private static final long serialVersionUID = 1L;
	/**
	 * save copies this value into version before writing, so every file this class writes carries
	 * version 0.
	 */
	@Override
	protected int currentVersion() { return 0; }
	
	/**
	 * Starts as an empty string rather than null.
	 */
	private String agentId = "";
	
	/**
	 * These Date fields have no adapter on their getters, unlike the Timestamp fields below.
	 */
	private Date lastDeviceScan;
    private Date lastGroupScan;
    private Date lastFullDevicesUpdate;
    
    /**
     * Each Timestamp field's getter carries TimestampAdapter so JAXB can map java.sql.Timestamp to
     * XML.
     */
    private Timestamp startUpTime;
    private Timestamp startUpTryTime;
    private Timestamp lastStopTime;
    private Timestamp lastSync;
    private Timestamp lastDownSync;
    private Timestamp serverSyncTime;
    private Timestamp lastUpdateCheck;
    private Timestamp lastDevicesUpdate;
    private Timestamp dbTimestamp;
    
    /**
     * The failure state starts as "no failure": flags false, type 0, error texts empty.
     */
    private boolean dbFail = false;
    private int dbFailType = 0;
    private boolean syncFail = false;
    private String dbFailError = "";
    private String syncFailError = "";
    private int dbVersion = 0;
    private int dbFixLevel = 0;
    
    public synchronized Date getLastDeviceScan() {
		return lastDeviceScan;
	}
	public synchronized void setLastDeviceScan(Date lastDeviceScan) {
		this.lastDeviceScan = lastDeviceScan;
	}
	public synchronized Date getLastGroupScan() {
		return lastGroupScan;
	}
	public synchronized void setLastGroupScan(Date lastGroupScan) {
		this.lastGroupScan = lastGroupScan;
	}
    public synchronized Date getLastFullDevicesUpdate() {
		return lastFullDevicesUpdate;
	}
	public synchronized void setLastFullDevicesUpdate(Date lastFullDevicesUpdate) {
		this.lastFullDevicesUpdate = lastFullDevicesUpdate;
	}
	@XmlJavaTypeAdapter(TimestampAdapter.class) 
    public synchronized Timestamp getLastSync() {
		return lastSync;
	}
	public synchronized void setLastSync(Timestamp lastSync) {
		this.lastSync = lastSync;
	}
	@XmlJavaTypeAdapter(TimestampAdapter.class) 
    public synchronized Timestamp getServerSyncTime() {
		return serverSyncTime;
	}
	public synchronized void setServerSyncTime(Timestamp serverSyncTime) {
		this.serverSyncTime = serverSyncTime;
	}
	@XmlJavaTypeAdapter(TimestampAdapter.class) 
    public synchronized Timestamp getLastDownSync() {
		return lastDownSync;
	}
	public synchronized void setLastDownSync(Timestamp lastDownSync) {
		this.lastDownSync = lastDownSync;
	}
	@XmlJavaTypeAdapter(TimestampAdapter.class) 
	public synchronized Timestamp getLastUpdateCheck() {
		return lastUpdateCheck;
	}
	public synchronized void setLastUpdateCheck(Timestamp lastUpdateCheck) {
		this.lastUpdateCheck = lastUpdateCheck;
	}
	@XmlJavaTypeAdapter(TimestampAdapter.class) 
	public synchronized Timestamp getLastDevicesUpdate() {
		return lastDevicesUpdate;
	}
	public synchronized void setLastDevicesUpdate(Timestamp lastDevicesUpdate) {
		this.lastDevicesUpdate = lastDevicesUpdate;
	}
	public synchronized boolean isDbFail() {
		return dbFail;
	}
	public synchronized void setDbFail(boolean dbFail) {
		this.dbFail = dbFail;
	}
	public synchronized String getDbFailError() {
		return dbFailError;
	}
	public synchronized void setDbFailError(String dbFailError) {
		this.dbFailError = dbFailError;
	}
	@XmlJavaTypeAdapter(TimestampAdapter.class) 
	public synchronized Timestamp getStartUpTime() {
		return startUpTime;
	}
	public synchronized void setStartUpTime(Timestamp startUpTime) {
		this.startUpTime = startUpTime;
	}
	public synchronized int getDbVersion() {
		return dbVersion;
	}
	public synchronized void setDbVersion(int dbVersion) {
		this.dbVersion = dbVersion;
	}
	public synchronized int getDbFixLevel() {
		return dbFixLevel;
	}
	public synchronized void setDbFixLevel(int dbFixLevel) {
		this.dbFixLevel = dbFixLevel;
	}
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public synchronized Timestamp getStartUpTryTime() {
		return startUpTryTime;
	}
	public synchronized void setStartUpTryTime(Timestamp startUpTryTime) {
		this.startUpTryTime = startUpTryTime;
	}
	/**
	 * The current clock time in milliseconds, wrapped as a Timestamp; the two methods that follow
	 * stamp their fields the same way.
	 */
	public synchronized void updateStartupTime(){
		this.startUpTime = new Timestamp(new Date().getTime()); 
	}
	public synchronized void updateStartupTryTime(){
		this.startUpTryTime = new Timestamp(new Date().getTime()); 
	}
	public synchronized void updateStopTime(){
		this.lastStopTime = new Timestamp(new Date().getTime());
	}
	@XmlJavaTypeAdapter(TimestampAdapter.class) 
	public synchronized Timestamp getLastStopTime() {
		return lastStopTime;
	}
	public synchronized void setLastStopTime(Timestamp lastStopTime) {
		this.lastStopTime = lastStopTime;
	}
	public synchronized void updateLastDevicesUpdate(){
		this.lastDevicesUpdate = new Timestamp(new Date().getTime());
	}
	/**
	 * Stores a plain Date, while updateLastDevicesUpdate stores a Timestamp.
	 */
	public synchronized void updateLastFullDevicesUpdate(){
		this.lastFullDevicesUpdate = new Date();
	}
	public synchronized boolean isSyncFail() {
		return syncFail;
	}
	public synchronized void setSyncFail(boolean syncFail) {
		this.syncFail = syncFail;
	}
	public synchronized String getSyncFailError() {
		return syncFailError;
	}
	public synchronized void setSyncFailError(String syncFailError) {
		this.syncFailError = syncFailError;
	}
	public synchronized String getAgentId() {
		return agentId;
	}
	public synchronized void setAgentId(String agentId) {
		this.agentId = agentId;
	}
	public synchronized int getDbFailType() {
		return dbFailType;
	}
	public synchronized void setDbFailType(int dbFailType) {
		this.dbFailType = dbFailType;
	}
	@XmlJavaTypeAdapter(TimestampAdapter.class) 
	public synchronized Timestamp getDbTimestamp() {
		return dbTimestamp;
	}
	public synchronized void setDbTimestamp(Timestamp dbTimestamp) {
		this.dbTimestamp = dbTimestamp;
	}
	@Override
	public synchronized void save(String path, boolean updateTimestamp, boolean writeBak, boolean ignoreShutLock) throws Exception{
		// The shutdown check comes first, so a refused save changes nothing: no version,
		// timestamp, backup or file write.
		if (LockManager.getInstance().isShutDownLock() && !ignoreShutLock)
			throw new Exception("System is shutting down. Config saving is locked");
		
		this.version = currentVersion();
		// The file and backup names are built by joining the directory path and the config file
		// names with "/".
		String fileName = path + "/" + buildConfigFile();
		String bakName = path + "/" + buildConfigBakFile();
		// The timestamp is refreshed before inSerialize is set and before the backup is copied.
		if (updateTimestamp)
			this.updateTimestamp();
		// inSerialize stays true for the whole write and is cleared in the finally block, even if
		// the write throws.
		this.inSerialize = true;
		// A backup is copied only when a previous file exists, so the first save of a config
		// writes no backup.
		if (writeBak && FileUtils.exists(fileName))
			FileUtils.copy(fileName, bakName, true);
		// The encode step runs just before the XML write. The decode step in finally restores the
		// in-memory object whether the write succeeds or throws.
		encodePasswords();
		try {
			XMLMapper.toXMLFile(this, fileName);
		}
		finally {
			decodePasswords(path);
			this.inSerialize = false;
		}
	}
	
	public void encodePasswords() {
	}
	
	public void decodePasswords(String path) {
	}
}
