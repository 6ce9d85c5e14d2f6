/*
 * Synchronises one agent's data with a master over a message queue, in both directions. Outgoing
 * methods take the managed-devices read lock, build a PelsaVelSyncData package from the agent
 * store's change records, configuration objects and device clones, hand it to AmqManager, and then
 * record the timestamps used. Those timestamps go into the agent's task record and into the
 * per-device sync-time file. Incoming handlers take the downstream task lock, reopen the store and
 * acknowledge the package. They then merge location, notification threshold, device and
 * configuration data into local state and update the same timestamps. A single shared instance
 * holds the agent id, the store handler and the per-device sync times that all these paths read
 * and write.
 */
package components.pelsavel.sync;

import com.rabbitmq.client.AMQP;

import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.mapper.DateTimeAdapter;
import components.base.utils.DateUtils;
import components.base.utils.PlatformUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.objectchanges.ObjectChangesList;
import components.core.configuration.NotificationConfig;
import components.core.contacts.LocationList;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.device.TonerThresholdValue;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.icon.DeviceIcon;
import components.core.device.list.TonerLevelList;
import components.core.error.AgentErrorHandler;
import components.core.events.DeviceEvent;
import components.core.handler.LogHandler;
import components.core.localagent.PrinterDetailInfo;
import components.core.manager.LockManager;
import components.core.snmp.injector.SnmpDataInjector;
import components.core.sync.RemoteCommand;
import components.core.pelsavel.PelsaVelClient;
import components.core.pelsavel.PelsaVelSyncData;
import components.core.pelsavel.PelsaVelSyncTimes;
import components.core.pelsavel.PelsaVelTonerList;
import components.pelsavel.amq.AmqManager;
import components.pelsavel.interfaces.IAgentHandlers;
import components.pelsavel.interfaces.IConfigHandler;
import components.pelsavel.interfaces.IStoreHandler;
import components.pelsavel.manager.AgentManager;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Kept as a process-wide singleton created by getInstance; the constructor is private, so every
 * caller shares the same agent id, store handler and sync-time state.
 */
public class PelsaVelSyncHandler {

	/**
	 * Created lazily on the first getInstance call and not replaced afterwards.
	 */
	private static PelsaVelSyncHandler instance;
	
	/**
	 * Agent whose handlers, store and sync-time file every method looks up; set once by the first
	 * getInstance call.
	 */
	protected String agentId;
	/**
	 * Store handler refreshed by openAgentStore before each incoming package is processed; the
	 * outgoing paths and createSyncData fetch their own handler from AgentManager instead of
	 * reading this field.
	 */
	protected IStoreHandler storeHandler = null;
	/**
	 * Per-device up, down and server sync times, order thresholds and thin-device entries, loaded
	 * once from the deviceSyncTimes file and saved back under that name after each change.
	 */
	protected PelsaVelSyncTimes deviceSyncTimes = null;
	
	private PelsaVelSyncHandler() {
		
	}

	/**
	 * Drops any current handler first, so the agent's store handlers are cleaned up before a fresh
	 * one is fetched; both incoming handlers call this at the start of each package.
	 */
	private void openAgentStore() throws Exception{
		if (storeHandler != null) closeAgentStore();
		this.storeHandler = AgentManager.getInstance().getStoreHandler(agentId);
	}
	
	/**
	 * Does nothing when no handler is open; otherwise clears the field before asking the agent's
	 * handler holder to clean up its store handlers.
	 */
	private void closeAgentStore() throws Exception{
		if (storeHandler == null) return;
		storeHandler = null;
		AgentManager.getInstance().getAgentHandlerHolder(agentId).cleanupStoreHandlers();
	}

	/**
	 * Resets both agent-wide sync marks to null and empties the per-device times, saving each. The
	 * next createSyncData then finds no last up-sync and promotes the next upstream run to a full
	 * sync.
	 */
	public void clearSyncTimes() throws Exception{
		IAgentHandlers agentHandler = AgentManager.getInstance().getAgentHandlerHolder(agentId);
		agentHandler.getConfigHandler().getTasksRunned().setLastDownSync(null);
		agentHandler.getConfigHandler().getTasksRunned().setLastSync(null);
		agentHandler.getConfigHandler().getTasksRunned().save(agentHandler.getConfigHandler().getConfigPath(), true, true);
		this.deviceSyncTimes.clear();
		this.deviceSyncTimes.save("deviceSyncTimes", agentId);
	}
	
	/**
	 * The agent id only takes effect on the first call; later calls return the existing instance
	 * whatever id they pass. A failure while opening the store or loading sync times is logged and
	 * the instance is still returned. When SNMP test data injection is enabled, a
	 * DeviceUnitHandler for this agent is installed as its test data handler.
	 */
	public static PelsaVelSyncHandler getInstance(String agentId) {
		if (instance == null) {
			instance = new PelsaVelSyncHandler();
			instance.agentId = agentId;
			try {
				instance.openAgentStore();
				instance.deviceSyncTimes = PelsaVelSyncTimes.load("deviceSyncTimes", agentId);
			} catch (Exception e) {
				AgentErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
			}
			if (SnmpDataInjector.injectorEnabled){
				SnmpDataInjector.testDataHandling = new DeviceUnitHandler(agentId);
			}
		}
		return instance;
	}
	
	/**
	 * Runs the full upstream pass and records its outcome in the agent's task record. On failure
	 * it sets the sync-fail flag with the message of the exception's cause, or of the exception
	 * itself when there is no cause. It then saves the record and rethrows, so callers see either
	 * true or an exception.
	 */
	public boolean sendSyncData(boolean byGui, boolean force) throws Exception {
		try {
			LogManager.logger.getLogSync().info("Running Upstream Agent synchronisation.");
			// sendAgentData either returns true or throws, so this branch runs after every
			// completed pass and clears any earlier failure mark.
			if (true == sendAgentData(byGui, force)){
				AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().setSyncFail(false);
				AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().setSyncFailError("");
				AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().save(AgentManager.getInstance().getConfigHandler(agentId).getConfigPath(), true, true);
				LogManager.logger.getLogSync().info("Finished Upstream Agent synchronisation.");
			}
		} catch (Exception e) {
			LogManager.logger.getLogSync().severe("Agent Upstream synchronisation failed.");
			AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().setSyncFail(true);
			if (e.getCause() != null){
				AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().setSyncFailError(e.getCause().getMessage());
			} else {
				AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().setSyncFailError(e.getMessage());
			}
				
			AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().save(AgentManager.getInstance().getConfigHandler(agentId).getConfigPath(), true, true);
			throw e;
		}
				
		return true;
	}

	/**
	 * Sends one package for a device being removed. It carries the device's last state and the
	 * change records of the device and the agent's first location made since the device's last
	 * up-sync. It then drops the device's entry from the sync-time file.
	 */
	public boolean sendDeletionData(NetworkDevice device, boolean byGui) throws Exception {

		IAgentHandlers agentHandler = AgentManager.getInstance().getAgentHandlerHolder(agentId);
		IStoreHandler storeHandler = AgentManager.getInstance().getStoreHandler(agentId);
		
		Timestamp syncTimestamp = new Timestamp(new Date().getTime());
		Timestamp lastUpSync = this.deviceSyncTimes.getUpSyncTime(device.deviceId);
		Timestamp lastDownSync = this.deviceSyncTimes.getDownSyncTime(device.deviceId);
		
		// With no recorded up-sync the filter stays 1=1 and matches every change record; otherwise
		// it selects only records newer than that time. For device dev1 with no up-sync the query
		// becomes 1=1 AND ObjectId = 'dev1'.
		String filter = "1=1";
		if (lastUpSync != null){
			filter = String.format("(recordTimestamp > '%s')", 
					  new SimpleDateFormat(storeHandler.getStore().getDataStore().timestampFormat).format(lastUpSync));
		}

		// The managed-devices read lock is held while the package is built and sent, and the
		// finally block releases it even on failure.
		AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().getReadLock();
		try {
			PelsaVelSyncData syncData = new PelsaVelSyncData(false);
			
			syncData.deviceId = device.deviceId;
			syncData.syncTimestamp = syncTimestamp;
			syncData.lastUpSync = lastUpSync;
			syncData.lastDownSync = lastDownSync;
			syncData.deviceLastUpSync = this.deviceSyncTimes.getUpSyncTime(device.deviceId);
			syncData.deviceLastDownSync = this.deviceSyncTimes.getDownSyncTime(device.deviceId);
			
			syncData.deviceServerSyncTime = this.deviceSyncTimes.getServerSyncTime(device.deviceId);
			
			if (device.printDevice != null)
				syncData.deviceSerial = device.printDevice.serialNo;
			
			syncData.smtpDeviceData = device;
			
			// Reads the first entry of the agent's location list unconditionally.
			syncData.agentLocation = agentHandler.getContactHandler().getLocations().get(0);

			//Fill all changelist
			storeHandler.fillObjectChanges(syncData.changedItems, filter + " AND ObjectId = '" + device.deviceId + "'", "", 0, 0);
			storeHandler.fillObjectChanges(syncData.changedItems, filter + " AND ObjectId = '" + syncData.agentLocation.contactId + "'", "", 0, 0);
			
			AmqManager.getInstance().sendSyncData(syncData, byGui);

			// The thin-device entry is removed only after the send succeeds; a failed send leaves
			// it in place and rethrows.
			this.deviceSyncTimes.removeThinDevice(device.deviceId);
			this.deviceSyncTimes.save("deviceSyncTimes", agentId);
		}  catch (Exception e) {
			LogManager.logger.getLogSync().severe("Failed to build syncdata for device: " + device.deviceId);
			// Exceptions that are already LoggedException are not reported again, only rethrown.
			if (!(e instanceof LoggedException)){
				AgentErrorHandler.handleException(LogManager.logger.getLogSync(), e, device, true);
			}
			throw e;
		} finally {
			AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().releaseReadLock();
		}
		
		
		return true;
	}
	
	/**
	 * Wraps a single device event in an otherwise empty package and sends it, holding the
	 * managed-devices read lock meanwhile; errors are reported unless already logged, then
	 * rethrown.
	 */
	public boolean sendEventData(DeviceEvent event, boolean byGui) throws Exception {
				
		AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().getReadLock();
		try {
			PelsaVelSyncData syncData = new PelsaVelSyncData(false);
			
			syncData.event = event;

			AmqManager.getInstance().sendSyncData(syncData, byGui);
			
		}  catch (Exception e) {
			if (!(e instanceof LoggedException)){
				AgentErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
			}
			throw e;
		} finally {
			AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().releaseReadLock();
		}
		
		
		return true;
	}
	
	/**
	 * Looks the device up among the agent's print devices by id and sends it without a remote
	 * command.
	 */
	public boolean sendDeviceData(String deviceId, String correlationId) throws Exception {
		
		return sendDeviceData(AgentManager.getInstance().getDeviceHandler(agentId).getPrintDevices().getById(deviceId), null, correlationId);
	}
	
	/**
	 * Sends a package for one device, optionally carrying the remote command it answers. After a
	 * successful send it moves the agent-wide last-sync mark and the device's up-sync time to the
	 * timestamp taken at the start. The next incremental package for that device therefore starts
	 * from that time.
	 */
	public boolean sendDeviceData(NetworkDevice device, RemoteCommand command, String correlationId) throws Exception {
		
		IAgentHandlers agentHandler = AgentManager.getInstance().getAgentHandlerHolder(agentId);
		
		AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().getReadLock();
		try {
			Timestamp syncTimestamp = new Timestamp(new Date().getTime());

			PelsaVelClient pelsaVelClient = createClientData();
			
			try {				
				// force is false, so the package is incremental unless no agent up-sync has been
				// recorded yet, in which case createSyncData promotes it to a full sync.
				PelsaVelSyncData syncData = createSyncData(pelsaVelClient, device, syncTimestamp, false);
				if (command != null) syncData.remoteCommand = command;
				
				// A null or empty correlation id means a normal queued sync; otherwise the package
				// is returned as the reply to the RPC request with that id.
				if (StringUtils.isNullOrEmpty(correlationId))
					AmqManager.getInstance().sendSyncData(syncData, false);
				else
					AmqManager.getInstance().sendRPCResult(syncData, correlationId);

			}  catch (Exception e) {
				LogManager.logger.getLogSync().severe("Failed to build syncdata for device: " + device.deviceId);
				if (!(e instanceof LoggedException)){
					AgentErrorHandler.handleException(LogManager.logger.getLogSync(), e, device, true);
				}
				throw e; 
			}
			
			// These marks are written only when building and sending both succeeded, because the
			// inner catch rethrows.
			agentHandler.getConfigHandler().getTasksRunned().setLastSync(syncTimestamp);
			agentHandler.getConfigHandler().getTasksRunned().save(agentHandler.getConfigHandler().getConfigPath(), true, true);
			
			this.deviceSyncTimes.setUpSyncTime(device.deviceId, syncTimestamp);
			this.deviceSyncTimes.save("deviceSyncTimes", agentId);
			
		} finally {
			
			AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().releaseReadLock();
		}
		
		return true;
	}

	/**
	 * Builds and sends one package per print device, then records the agent-wide last-sync time.
	 * The send timestamp is taken once, so every device sent in this pass gets the same up-sync
	 * time.
	 */
	private boolean sendAgentData(boolean byGui, boolean force) throws Exception {

		IAgentHandlers agentHandler = AgentManager.getInstance().getAgentHandlerHolder(agentId);
		
		AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().getReadLock();
		try {
			
			// A forced run first clears this agent's pending message queue before any full
			// packages are queued.
			if (force) AmqManager.getInstance().getQueue().clearMessageQueue(agentId);

			
			Timestamp syncTimestamp = new Timestamp(new Date().getTime());

			// Client data is built once and shared by every package of this pass.
			PelsaVelClient pelsaVelClient = createClientData();
			
			boolean dataSend = false;
			for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(agentId).getPrintDevices()){
				PelsaVelSyncData syncData = null;
				try {
					// Any build failure aborts the whole pass: the remaining devices are skipped
					// and the agent-wide last-sync mark is not advanced.
					syncData = createSyncData(pelsaVelClient, device, syncTimestamp, force);
				} catch (Exception e) {
					LogManager.logger.getLogSync().severe("Failed to build syncdata for device: " + device.deviceId);
					if (!(e instanceof LoggedException)){
						AgentErrorHandler.handleException(LogManager.logger.getLogSync(), e, device, true);
					}
					throw e; 
				}
				
				try {
					AmqManager.getInstance().sendSyncData(syncData, byGui);
					
					dataSend = true;
					// Each device's up-sync time is saved right after its own send, so devices
					// already sent keep their new time even if a later device fails.
					this.deviceSyncTimes.setUpSyncTime(device.deviceId, syncTimestamp);
					this.deviceSyncTimes.save("deviceSyncTimes", agentId);
				
				} catch (Exception e) {
					LogManager.logger.getLogSync().severe("Failed to send syncdata for device: " + device.deviceId);
					if (!(e instanceof LoggedException)){
						AgentErrorHandler.handleException(LogManager.logger.getLogSync(), e, device, true);
					}
					throw e; 
				}
			}

			// With no print devices, a package without device data is still sent, so agent
			// location and configuration changes reach the master.
			if (!dataSend){
				PelsaVelSyncData syncData = null;
				try {
					syncData = createSyncData(pelsaVelClient, null, syncTimestamp, force);
					
					AmqManager.getInstance().sendSyncData(syncData, byGui);
				} catch (Exception e) {
					if (!(e instanceof LoggedException)){
						AgentErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
					}
					throw e; 
				}
			}
			
			// Reached only when every device was sent; this mark is what createSyncData reads as
			// lastUpSync on the next pass.
			agentHandler.getConfigHandler().getTasksRunned().setLastSync(syncTimestamp);
			agentHandler.getConfigHandler().getTasksRunned().save(agentHandler.getConfigHandler().getConfigPath(), true, true);
		}  finally {
			
			AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().releaseReadLock();
		}
		
		return true;
	}

	/**
	 * Collects the agent's identity, versions, host, runtime, disk and device-count details into
	 * the client block attached to outgoing packages.
	 */
	private PelsaVelClient createClientData() throws Exception {
		
		IAgentHandlers agentHandler = AgentManager.getInstance().getAgentHandlerHolder(agentId);
		IStoreHandler storeHandler = AgentManager.getInstance().getStoreHandler(agentId);
		PelsaVelClient pelsaVelClient = new PelsaVelClient(AmqManager.getInstance().getMasterAgentId(), agentId);
		
		pelsaVelClient.agentId = agentId;
		pelsaVelClient.masterAgentId = AmqManager.getInstance().getMasterAgentId();
		pelsaVelClient.agentVersion = RuntimeUtils.getInstance().getPackage("pelsavel.service").implementationVersion;
		pelsaVelClient.agentBuild = RuntimeUtils.getInstance().getPackage("pelsavel.service").specificationVendor;
		// The service package's specification version is parsed as a day.month.year date; text in
		// another pattern throws a ParseException and aborts the sync that asked for the client
		// data.
		pelsaVelClient.agentBuildDate = new SimpleDateFormat("dd.MM.yyyy").parse(RuntimeUtils.getInstance().getPackage("pelsavel.service").specificationVersion);
		pelsaVelClient.agentBrand = Branding.brand;
		pelsaVelClient.agentBrandName = Branding.agentShortName;
		pelsaVelClient.agentIP = agentHandler.getConfigHandler().getNetworkConfig().getIpAddress();
		pelsaVelClient.agentHostname = agentHandler.getConfigHandler().getNetworkConfig().getHostName();
		pelsaVelClient.agentGUIVersion = RuntimeUtils.getInstance().getPackage("pelsavel.gui").implementationVersion;
		pelsaVelClient.agentDbVersion = storeHandler.getStore().getVersion();
		pelsaVelClient.agentDbFixLevel = storeHandler.getStore().getFixLevel();
		pelsaVelClient.agentOs = RuntimeUtils.getInstance().osName + " (" + RuntimeUtils.getInstance().osVersion + ")";
		pelsaVelClient.agentJREVersion = RuntimeUtils.getInstance().javaVersion;
		pelsaVelClient.agentSysArch = RuntimeUtils.getInstance().osArch;
		// The first and third entries of the disk statistics array fill the two disk space fields.
		int[] stats = RuntimeUtils.getInstance().getDiskSpaceStats();
		pelsaVelClient.agentDiskSpace = stats[0];
		pelsaVelClient.agentDiskFreeSpace = stats[2];
		pelsaVelClient.managedDevices = AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().size();
		pelsaVelClient.unmanagedDevices = AgentManager.getInstance().getDeviceHandler(agentId).getUnmanagedDevices().size();
		
		return pelsaVelClient;
	}

	/**
	 * Builds one outgoing package. It holds agent-level location and configuration change records
	 * and the configuration objects that need sending. When device is not null it also holds a
	 * clone of the device with its change records, toner data and icon. The force flag and the
	 * recorded marks decide whether the filters select everything or only records newer than the
	 * last up-sync.
	 */
	private PelsaVelSyncData createSyncData(PelsaVelClient pelsaVelClient, NetworkDevice device, Timestamp syncTimestamp, boolean force) throws Exception {
		IAgentHandlers agentHandler = AgentManager.getInstance().getAgentHandlerHolder(agentId);
		IStoreHandler storeHandler = AgentManager.getInstance().getStoreHandler(agentId);
		String filter = "1=1";

		PelsaVelSyncData syncData = new PelsaVelSyncData(false);
		syncData.pelsaVelClient = pelsaVelClient;

		//Set Timestamps
		syncData.syncTimestamp = syncTimestamp;
		syncData.lastUpSync = agentHandler.getConfigHandler().getTasksRunned().getLastSync();
		syncData.lastDownSync = agentHandler.getConfigHandler().getTasksRunned().getLastDownSync();
		
		// A missing agent-wide up-sync mark forces a full sync: both marks are cleared and force
		// becomes true, which also drives the device branch below.
		if (force || syncData.lastUpSync == null){
			syncData.lastUpSync = null;
			syncData.lastDownSync = null;
			force = true;
		}
		
		syncData.fullSync = force;
		syncData.agentLocation = agentHandler.getContactHandler().getLocations().get(0);
		
		filter = "1=1";
		// Example: with no last up-sync the filter is 1=1 and every change record of these types
		// is taken. With one, its time, formatted in the store's timestamp format, bounds the
		// records with a strict greater-than.
		if (syncData.lastUpSync != null){
			filter = String.format("(recordTimestamp > '%s')", 
					  new SimpleDateFormat(storeHandler.getStore().getDataStore().timestampFormat).format(syncData.lastUpSync));
		}
		
		storeHandler.fillObjectChanges(syncData.changedItems, filter + " AND ObjectId = '" + syncData.agentLocation.contactId + "'", "", 0, 0);
		// Configuration change records are gathered by object type into the config block's own
		// list, kept apart from the location and device changes in syncData.changedItems.
		storeHandler.fillObjectChanges(syncData.configData.changedItems, filter + " AND ObjectType = 'SnmpSetting'", "", 0, 0);
		storeHandler.fillObjectChanges(syncData.configData.changedItems, filter + " AND ObjectType = 'SnmpConfig'", "", 0, 0);
		storeHandler.fillObjectChanges(syncData.configData.changedItems, filter + " AND ObjectType = 'BackupConfig'", "", 0, 0);
		storeHandler.fillObjectChanges(syncData.configData.changedItems, filter + " AND ObjectType = 'TrackingConfig'", "", 0, 0);
		storeHandler.fillObjectChanges(syncData.configData.changedItems, filter + " AND ObjectType = 'NetworkConfig'", "", 0, 0);
		storeHandler.fillObjectChanges(syncData.configData.changedItems, filter + " AND ObjectType = 'trackIntervalConfig'", "", 0, 0);
		storeHandler.fillObjectChanges(syncData.configData.changedItems, filter + " AND ObjectType = 'statusIntervalConfig'", "", 0, 0);
		storeHandler.fillObjectChanges(syncData.configData.changedItems, filter + " AND ObjectType = 'UpdateConfig'", "", 0, 0);
		
		// Each configuration object decides from force, these change records and the last up-sync
		// whether it is attached; configs that are not attached stay null in the package.
		if (AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig().needsSync(force, syncData.configData.changedItems, syncData.lastUpSync))
			syncData.configData.networkConfig = AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();
		
		if (AgentManager.getInstance().getConfigHandler(agentId).getTrackingConfig().needsSync(force, syncData.configData.changedItems, syncData.lastUpSync))
			syncData.configData.trackingConfig = AgentManager.getInstance().getConfigHandler(agentId).getTrackingConfig();
		
		if (AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().needsSync(force, syncData.configData.changedItems, syncData.lastUpSync))
			syncData.configData.snmpConfig = AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig();
		
		if (AgentManager.getInstance().getConfigHandler(agentId).getBackupConfig().needsSync(force, syncData.configData.changedItems, syncData.lastUpSync))
			syncData.configData.backupConfig = AgentManager.getInstance().getConfigHandler(agentId).getBackupConfig();
		
		if (AgentManager.getInstance().getConfigHandler(agentId).getUpdateConfig().needsSync(force, syncData.configData.changedItems, syncData.lastUpSync))
			syncData.configData.updateConfig = AgentManager.getInstance().getConfigHandler(agentId).getUpdateConfig();
		
		if (AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig().needsSync(force, syncData.configData.changedItems, syncData.lastUpSync))
			syncData.configData.syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
		
		
		// The device part builds its own filter from the device's up-sync time rather than the
		// agent-wide one.
		if (device != null){
			filter = "1=1";

			syncData.deviceId = device.deviceId;
		
			syncData.deviceLastUpSync = this.deviceSyncTimes.getUpSyncTime(device.deviceId);
			syncData.deviceLastDownSync = this.deviceSyncTimes.getDownSyncTime(device.deviceId);
			
			syncData.deviceServerSyncTime = this.deviceSyncTimes.getServerSyncTime(device.deviceId);
		
			
			// Since force is always true here when no agent up-sync exists, this clears the device
			// times on every full sync, making the device filter 1=1 and the clone carry full
			// history.
			if (force || syncData.lastUpSync == null){
				syncData.deviceLastUpSync = null;
				syncData.deviceLastDownSync = null;
			}
				 
			
			if (syncData.deviceLastUpSync != null){
				filter = String.format("(recordTimestamp > '%s')", 
						  new SimpleDateFormat(storeHandler.getStore().getDataStore().timestampFormat).format(syncData.deviceLastUpSync));
			}

			storeHandler.fillObjectChanges(syncData.changedItems, filter + " AND ObjectId = '" + device.deviceId + "'", "", 0, 0);
			
			// The clone is what gets sent; from here on the live device is only read.
			NetworkDevice clone = device.cloneForSync(false, true, syncData.changedItems, syncData.deviceLastUpSync);
			// The order threshold kept in the sync-time file replaces the clone's own threshold id
			// in what is sent.
			clone.tonerThresholdId = this.deviceSyncTimes.getOrderThreshold(clone.deviceId);
			
			if (device.printDevice != null){
		
				syncData.deviceSerial = device.printDevice.serialNo;
				
				syncData.incTonerlevels = new TonerLevelList(null);
				
				syncData.tonerExtraData = new PelsaVelTonerList();
				
				// Toner level increments are selected by the device filter and the device id, for
				// both full and incremental packages.
				storeHandler.fillIncTonerLevels(syncData.incTonerlevels, filter + " AND deviceId = '" + device.deviceId + "'", "", 0, 0);
	
				// A full sync reloads alerts, counters and every toner's levels, orders and
				// changes from the store with filter 1=1. An incremental one instead copies the
				// live device's in-memory alerts, counters and toner levels.
				if (force){
					
					storeHandler.fillAlerts(clone, filter, "", 0, 0);
					storeHandler.fillPrintCounters(clone, filter, "", 0, 0);
					syncData.fullSync = force;
					
					for(Toner toner : clone.printDevice.toners){
						storeHandler.fillTonerLevels(clone, toner, filter, "", 0, 0);
						storeHandler.fillTonerOrders(clone, toner, filter, "", 0, 0);
						storeHandler.fillTonerChanges(clone, toner, filter, "", 0, 0);
						
						// Extra toner data is built from the live device's toner with the same id,
						// not from the clone.
						Toner localToner = device.printDevice.toners.getById(toner.tonerId);
						syncData.tonerExtraData.add(syncData.tonerExtraData.createTonerExtraData(localToner));
					}
				} else {
	
					clone.printDevice.alerts.addAll(device.printDevice.alerts);
					clone.printDevice.counters.addAll(device.printDevice.counters);
					for(Toner toner : clone.printDevice.toners){
						Toner localToner = device.printDevice.toners.getById(toner.tonerId);
						toner.tonerLevels.addAll(localToner.tonerLevels);

						syncData.tonerExtraData.add(syncData.tonerExtraData.createTonerExtraData(localToner));
					}
	
				}
			}
			
			syncData.smtpDeviceData = clone;
			
			// A failure to encode the icon is only logged as a warning, and the package is still
			// returned without an icon.
			try {
				syncData.deviceIcon = DeviceIcon.getDeviceIconBase64(device);	
			} catch (Exception ex){
				LogManager.logger.getLogSync().warning("Unable to encode device icon for device: " + device.getDeviceLogShort());
			}
		}
		
		return syncData;
	}
	
	/**
	 * Applies an agent-level package from the master: location, notification thresholds,
	 * configuration objects and sync marks. Returns false if the store cannot be opened or any
	 * later step throws. The downstream task lock is freed on every path.
	 */
	public boolean handleReceivedData(AMQP.BasicProperties properties, PelsaVelSyncData syncData){
		boolean result = true;
		IAgentHandlers agentHandler = AgentManager.getInstance().getAgentHandlerHolder(agentId);
		
		//Start sync transaction
		try {
			// If acquiring the downstream lock throws, the error is logged and processing
			// continues.
			LockManager.getInstance().getDownstreamTaskLock();
		} catch (Exception e) {
			AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).getLogSync(), e);
		}
		
		LogManager.logger.getLogSync().info("Received PelsaVel basic data package from MasterAgent: " + syncData.agentId);
		LogManager.logger.getLogSync().info("Message Id: " + properties.getMessageId() + " --> Package Id: " + syncData.packageId);
		
		try {
			// Reopens the store handler for this package; on failure the lock is freed and false
			// is returned before the package is acknowledged.
			openAgentStore();
		} catch (Exception e1) {
			AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).getLogSync(), e1);
			LockManager.getInstance().freeDownstreamTaskLock();
			return false;
		}
		
		// The package is acknowledged before its contents are applied, so it stays acknowledged
		// even when applying it fails and false is returned.
		AmqManager.getInstance().ackMessage(syncData.ackPackageId);

		// Local change records gathered here are passed to the location and configuration syncs
		// alongside the remote ones.
		ObjectChangesList localChangedItems = new ObjectChangesList();
		
		try {
			//Init Changelist
			storeHandler.getStore().changelist = new ObjectChangesList();

			LocationList remoteList = new LocationList();
			
			if (syncData.agentLocation != null){
				// The location is applied only if its contact type is 6 and its id equals the
				// agent's first local location; every other case is logged as a warning and
				// skipped.
				if (syncData.agentLocation.contactType == 6){
					if (syncData.agentLocation.contactId.equals(agentHandler.getContactHandler().getLocations().get(0).contactId)){
						// Without a last down-sync every local change record of the location is
						// used. Otherwise only records at or after that time are used; the
						// greater-or-equal test includes records stamped exactly at the last
						// down-sync.
						if (syncData.lastDownSync == null){
							storeHandler.fillObjectChanges(localChangedItems, String.format("(ObjectId = '%s')", syncData.agentLocation.contactId), "", 0, 0);
						} else {
							storeHandler.fillObjectChanges(localChangedItems, String.format("(recordTimestamp >= '%s' AND ObjectId = '%s')", 
									  new SimpleDateFormat(storeHandler.getStore().getDataStore().timestampFormat).format(syncData.lastDownSync), 
									  syncData.agentLocation.contactId), "", 0, 0);
						}
						
						remoteList.add(syncData.agentLocation);
						agentHandler.getContactHandler().getLocations().sync(remoteList, localChangedItems, syncData.changedItems, agentHandler, null);
						agentHandler.getContactHandler().persistLocations();
					} else {
						LogManager.logger.getLogSync().warning("Received unmatching Location with Message Id: " + properties.getMessageId() + " --> Package Id: " + syncData.packageId + " from MasterAgent: " + syncData.agentId);
					}
				} else {
					LogManager.logger.getLogSync().warning("Received invalid Location with Message Id: " + properties.getMessageId() + " --> Package Id: " + syncData.packageId + " from MasterAgent: " + syncData.agentId);
				}
			} else {
				LogManager.logger.getLogSync().warning("Received no Location with Message Id: " + properties.getMessageId() + " --> Package Id: " + syncData.packageId + " from MasterAgent: " + syncData.agentId);
			}
			
			try {
				//Save notification settings
				if (syncData.orderThresholds != null){
					// A new NotificationConfig holding only the received thresholds replaces the
					// current one; a failure here is logged without aborting the rest of the
					// package.
					NotificationConfig nConfig = new NotificationConfig();
					nConfig.getTonerThresholdValues().clear();
					for(TonerThresholdValue value : syncData.orderThresholds){
						nConfig.getTonerThresholdValues().add(value);
					}
	
					agentHandler.getConfigHandler().setNotificationConfig(nConfig, true);
					agentHandler.getConfigHandler().getNotificationConfig().save(agentHandler.getConfigHandler().getSystemConfig().getConfigPath(), false, true);
				}
			} catch (Exception e) {
				ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
			}
			
			storeHandler.getStore().changelist = null;
			
			IConfigHandler config = agentHandler.getConfigHandler();
			// Configuration objects are merged only when the package carries client data. Each
			// merge combines the received object with the local one using both change lists,
			// raises its max timestamp to the received record timestamp, and saves it. Only the
			// SNMP config is saved with the last flag set to true.
			if (syncData.pelsaVelClient != null){
				if (syncData.configData.networkConfig != null){
					config.setNetworkConfig(syncData.configData.networkConfig.syncPropertyChanges(config.getNetworkConfig(), localChangedItems, syncData.changedItems),false);
					config.getNetworkConfig().updateMaxTimestamp(syncData.configData.networkConfig.getRecordTimestamp());
					config.getNetworkConfig().save(config.getSystemConfig().getConfigPath(), false, false);
				}
				
				if (syncData.configData.trackingConfig != null){
					config.setTrackingConfig(syncData.configData.trackingConfig.syncPropertyChanges(config.getTrackingConfig(), localChangedItems, syncData.changedItems),false);
					config.getTrackingConfig().updateMaxTimestamp(syncData.configData.trackingConfig.getRecordTimestamp());
					config.getTrackingConfig().save(config.getSystemConfig().getConfigPath(), false, false);
				}
				
				if (syncData.configData.snmpConfig != null){
					config.setSnmpConfig(syncData.configData.snmpConfig.syncPropertyChanges(config.getSnmpConfig(), localChangedItems, syncData.changedItems),false);
					config.getSnmpConfig().updateMaxTimestamp(syncData.configData.snmpConfig.getRecordTimestamp());
					config.getSnmpConfig().save(config.getSystemConfig().getConfigPath(), false, true);
				}
				
				if (syncData.configData.backupConfig != null){
					config.setBackupConfig(syncData.configData.backupConfig.syncPropertyChanges(config.getBackupConfig(), localChangedItems, syncData.changedItems),false);
					config.getBackupConfig().updateMaxTimestamp(syncData.configData.backupConfig.getRecordTimestamp());
					config.getBackupConfig().save(config.getSystemConfig().getConfigPath(), false, false);
				}
			}

			// A null last up-sync from the master means a reset: all local marks are cleared here,
			// and a full upstream sync is sent back once the rest of the package is applied.
			// Otherwise the package's timestamps become the agent's down-sync, up-sync and server
			// sync marks.
			if (syncData.lastUpSync == null){
				clearSyncTimes();
			} else {
				config.getTasksRunned().setLastDownSync(syncData.syncTimestamp);
				config.getTasksRunned().setLastSync(syncData.lastUpSync);
				config.getTasksRunned().setServerSyncTime(syncData.serverSyncTime);
				config.getTasksRunned().save(agentHandler.getConfigHandler().getConfigPath(), true, true);
			}
			
			//Check if time should be synchronised
			if (RuntimeUtils.getInstance().isRaspberry() && (properties.getHeaders().get("serverTime") != null)){
				syncTime(properties.getHeaders().get("serverTime").toString());
			}
			
			//Send a full sync back to master
			if (syncData.lastUpSync == null){
				// Forced full upstream sync; if it throws, the handler returns false even though
				// the local data was already updated.
				sendSyncData(false, true);
			}
		} catch (Exception e) {
			LogManager.logger.getLogSync().severe("Failed to update local data from agent: " + syncData.agentId);
			AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).getLogSync(), e);
			result = false;
		} finally {
			//Clear changeslist
			storeHandler.getStore().changelist = null;
			
			try {
				LockManager.getInstance().freeDownstreamTaskLock();
			} catch (Exception e1) {
				AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).getLogSync(), e1);
			}
		}

		return result;
	}
	
	/**
	 * Applies a device package from the master. When the result code marks a failure, nothing is
	 * merged for the device. Otherwise the matching local device is updated under its write lock,
	 * or an unknown device is added when flagged as not scanned. Location, notification and
	 * configuration handling follow the agent-level handler, with the update config also merged
	 * here.
	 */
	public boolean handleReceivedData(AMQP.BasicProperties properties, PelsaVelSyncData syncData, NetworkDevice remoteDevice){
		boolean result = true;
		
		IAgentHandlers agentHandler = AgentManager.getInstance().getAgentHandlerHolder(agentId);
		
		//Start sync transaction
		try {
			LockManager.getInstance().getDownstreamTaskLock();
		} catch (Exception e) {
			AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).getLogSync(), e);
		}
		
		LogManager.logger.getLogSync().info("Received PelsaVel device data package with DeviceId: " + syncData.deviceId + 
									" and serial:" + syncData.deviceSerial  +" from Agent: " + syncData.agentId);
		LogManager.logger.getLogSync().info("Message Id: " + properties.getMessageId() + " --> Package Id: " + syncData.packageId);
		
		try {
			openAgentStore();
		} catch (Exception e1) {
			AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).getLogSync(), e1);
			LockManager.getInstance().freeDownstreamTaskLock();
			return false;
		}
		
		AmqManager.getInstance().ackMessage(syncData.ackPackageId);

		ObjectChangesList localChangedItems = new ObjectChangesList();

		NetworkDevice device = null;
		try {
			//Init Changelist
			storeHandler.getStore().changelist = new ObjectChangesList();

			LocationList remoteList = new LocationList();
			
			if (syncData.agentLocation != null){
				if (syncData.agentLocation.contactType == 6){
					if (syncData.agentLocation.contactId.equals(agentHandler.getContactHandler().getLocations().get(0).contactId)){
						
						if (syncData.lastDownSync == null){
							storeHandler.fillObjectChanges(localChangedItems, String.format("(ObjectId = '%s')", syncData.agentLocation.contactId), "", 0, 0);
						} else {
							storeHandler.fillObjectChanges(localChangedItems, String.format("(recordTimestamp >= '%s' AND ObjectId = '%s')", 
									  new SimpleDateFormat(storeHandler.getStore().getDataStore().timestampFormat).format(syncData.lastDownSync), 
									  syncData.agentLocation.contactId), "", 0, 0);
						}
						
						remoteList.add(syncData.agentLocation);
						agentHandler.getContactHandler().getLocations().sync(remoteList, localChangedItems, syncData.changedItems, agentHandler, null);
						agentHandler.getContactHandler().persistLocations();
					} else {
						LogManager.logger.getLogSync().warning("Received unmatching Location with Message Id: " + properties.getMessageId() + " --> Package Id: " + syncData.packageId + " from MasterAgent: " + syncData.agentId);
					}
				} else {
					LogManager.logger.getLogSync().warning("Received invalid Location with Message Id: " + properties.getMessageId() + " --> Package Id: " + syncData.packageId + " from MasterAgent: " + syncData.agentId);
				}
			} else {
				LogManager.logger.getLogSync().warning("Received no Location with Message Id: " + properties.getMessageId() + " --> Package Id: " + syncData.packageId + " from MasterAgent: " + syncData.agentId);
			}
			
			try {
				//Save notification settings
				if ((syncData.orderThresholds != null) && (syncData.orderThresholds != null)){
					NotificationConfig nConfig = new NotificationConfig();
					nConfig.getTonerThresholdValues().clear();
					for(TonerThresholdValue value : syncData.orderThresholds){
						nConfig.getTonerThresholdValues().add(value);
					}
	
					agentHandler.getConfigHandler().setNotificationConfig(nConfig, true);
					agentHandler.getConfigHandler().getNotificationConfig().save(agentHandler.getConfigHandler().getSystemConfig().getConfigPath(), false, true);
				}
			} catch (Exception e) {
				ErrorHandler.handleException(LogManager.logger.getLogSync(), e,true);
			}
			
			// Result codes of 4 and above, except 8, count as failures and skip the device merge;
			// only code 4 is logged, and other failure codes pass silently.
			if (syncData.syncResult >= 4 && syncData.syncResult != 8){
				//handle failures
				switch(syncData.syncResult){
					case 4: // Device exists with different deviceId
						LogManager.logger.getLogSync().warning("Device with SerialNo: " + syncData.deviceSerial + " already exists with a different deviceId: " + syncData.deviceId + " on MasterAgent: " + syncData.agentId);
						LogManager.logger.getLogSync().severe("Device with SerialNo: " + syncData.deviceSerial + " was not added to MasterAgent: " + syncData.agentId);
						break;
				}
				
			} else {
				
				// The received device data is stamped with this agent's id before it is matched or
				// merged.
				syncData.smtpDeviceData.setAgentId(this.agentId);
				
				// The local device is found by the id of the remoteDevice argument, not by
				// syncData.deviceId.
				device = agentHandler.getDeviceHandler().getDeviceById(remoteDevice.deviceId);

				if (device != null){
					
					// The write lock taken here is released in the finally block whenever device
					// is not null.
					device.getWriteLock(LogManager.logger.getLogSync());
					// When the master sends an order threshold, the threshold id that came with
					// the device data is stored in the sync-time file and replaced in the data by
					// the master's value. createSyncData later sends the stored id back.
					if (!StringUtils.isNullOrEmpty(syncData.deviceOrderThreshold)){
						this.deviceSyncTimes.setOrderThreshold(device.deviceId, syncData.smtpDeviceData.tonerThresholdId);
						syncData.smtpDeviceData.tonerThresholdId = syncData.deviceOrderThreshold;
					} 
					
					// With a last device down-sync, only local change records at or after it are
					// gathered for the merge; neither query is restricted by device id.
					if (syncData.deviceLastDownSync == null){
						storeHandler.fillObjectChanges(localChangedItems,"", "", 0, 0);
					} else {
						storeHandler.fillObjectChanges(localChangedItems, String.format("(recordTimestamp >= '%s')", 
								  new SimpleDateFormat(storeHandler.getStore().getDataStore().timestampFormat).format(syncData.deviceLastDownSync)), "", 0, 0);
					}
					
					LogManager.logger.getLogSync().fine("Updating data for device with Id: " + syncData.smtpDeviceData.deviceId + " from Agent: " + syncData.agentId);
					
					if (device.printDevice != null && syncData.smtpDeviceData.printDevice != null
							&& syncData.smtpDeviceData.printDevice.toners != null) {
						// Toner reconciliation runs only when both sides have print data and
						// neither side marks the device as deleted.
						if (!device.deleted && !remoteDevice.deleted){
							for(Toner toner : device.printDevice.toners){
								toner.agentId = agentId;

								//Correct OriginIds with localId if Remote Part is set change Order
								Toner tonerRemote = syncData.smtpDeviceData.printDevice.toners.getById(toner.tonerId);
								
								if (tonerRemote != null){
									TonerLevel levelRemote = tonerRemote.tonerLevels.getMaxLevel();
									TonerLevel levelLocal = toner.tonerLevels.getMaxLevel();
									if (levelRemote != null){
										if (levelLocal != null){
											// If the remote's highest level was created from the
											// local highest level, the remote level takes over the
											// local id and replaces it. Example: local max level
											// id 42, remote max level originId 42, so the remote
											// level becomes id 42 with originId 0 and the local
											// entry is swapped out.
											if (levelRemote.originId == levelLocal.tonerLevelId){
												levelRemote.tonerLevelId = levelRemote.originId;
												levelRemote.originId = 0;
												toner.tonerLevels.removeMaxLevel();
												toner.tonerLevels.add(levelRemote);
											}
										}
									}
									
									// A changed part id deletes the old part from the supply list
									// and the store, and the toner adopts the remote part. An
									// equal id just replaces the listed part with the remote copy.
									// Either way the remote part is persisted and the toner
									// reassigned.
									if (!toner.getPart().partId.equals(tonerRemote.partId)){
										agentHandler.getDeviceHandler().getSupplyParts().delete(toner.getPart());
										storeHandler.deletePart(toner.getPart());
										toner.partId = tonerRemote.partId;

										agentHandler.getDeviceHandler().getSupplyParts().add(tonerRemote.getPart());
									} else {
										agentHandler.getDeviceHandler().getSupplyParts().replace(tonerRemote.getPart());
									}
	
									storeHandler.persistSupplyPart(tonerRemote.getPart());
									device.reassignPart(toner);
								}
							}
						}
					}

					// thinSync merges the received device into the print device list using both
					// change lists.
					agentHandler.getDeviceHandler().getPrintDevices().thinSync(syncData.smtpDeviceData, localChangedItems, syncData.changedItems, agentHandler, true);
					
					LogManager.logger.getLogSync().fine("Finished updating device with Id: " + syncData.smtpDeviceData.deviceId + " from Agent: " + syncData.agentId);
					
					// The down-sync mark becomes the package time, while the up-sync and server
					// times are taken as the master echoes them back. A device deleted on either
					// side loses its thin-device entry before the file is saved.
					this.deviceSyncTimes.setDownSyncTime(device.deviceId, syncData.syncTimestamp);
					
					this.deviceSyncTimes.setUpSyncTime(device.deviceId, syncData.deviceLastUpSync);
					this.deviceSyncTimes.setServerSyncTime(device.deviceId, syncData.deviceServerSyncTime);
					if (device.deleted || remoteDevice.deleted){
						this.deviceSyncTimes.removeThinDevice(remoteDevice.deviceId);
					}
					this.deviceSyncTimes.save("deviceSyncTimes", agentId);
				} else {
					if (!remoteDevice.deleted){
						// Bitmask test: the device is added only when the NotScanned bit is set in
						// its warning flags, whatever other bits are set. Unknown devices without
						// that bit are only logged, and deleted ones are ignored.
						if ((remoteDevice.trackingWarningFlags & TrackingWarningFlags.NotScanned.getValue()) == TrackingWarningFlags.NotScanned.getValue()){
							remoteDevice.initPrintDevice();
							remoteDevice.setParent(remoteDevice);
							agentHandler.getDeviceHandler().addDevice(remoteDevice);
						} else {
							LogManager.logger.getLogSync().warning("Received Data for unknown device with Id: " + syncData.smtpDeviceData.deviceId + " from Agent: " + syncData.agentId);
						}
					}
				}
			}
			
			storeHandler.getStore().changelist = null;
			
			//Sync configs
			IConfigHandler config = agentHandler.getConfigHandler();
			if (syncData.pelsaVelClient != null){
				if (syncData.configData.networkConfig != null){
					config.setNetworkConfig(syncData.configData.networkConfig.syncPropertyChanges(config.getNetworkConfig(), localChangedItems, syncData.changedItems),false);
					config.getNetworkConfig().updateMaxTimestamp(syncData.configData.networkConfig.getRecordTimestamp());
					config.getNetworkConfig().save(config.getSystemConfig().getConfigPath(), false, false);
				}
				
				if (syncData.configData.trackingConfig != null){
					config.setTrackingConfig(syncData.configData.trackingConfig.syncPropertyChanges(config.getTrackingConfig(), localChangedItems, syncData.changedItems),false);
					config.getTrackingConfig().updateMaxTimestamp(syncData.configData.trackingConfig.getRecordTimestamp());
					config.getTrackingConfig().save(config.getSystemConfig().getConfigPath(), false, false);
				}
				
				if (syncData.configData.snmpConfig != null){
					config.setSnmpConfig(syncData.configData.snmpConfig.syncPropertyChanges(config.getSnmpConfig(), localChangedItems, syncData.changedItems),false);
					config.getSnmpConfig().updateMaxTimestamp(syncData.configData.snmpConfig.getRecordTimestamp());
					config.getSnmpConfig().save(config.getSystemConfig().getConfigPath(), false, true);
				}
				
				if (syncData.configData.backupConfig != null){
					config.setBackupConfig(syncData.configData.backupConfig.syncPropertyChanges(config.getBackupConfig(), localChangedItems, syncData.changedItems),false);
					config.getBackupConfig().updateMaxTimestamp(syncData.configData.backupConfig.getRecordTimestamp());
					config.getBackupConfig().save(config.getSystemConfig().getConfigPath(), false, false);
				}
				
				if (syncData.configData.updateConfig != null){
					config.setUpdateConfig(syncData.configData.updateConfig.syncPropertyChanges(config.getUpdateConfig(), localChangedItems, syncData.changedItems),false);
					config.getUpdateConfig().updateMaxTimestamp(syncData.configData.updateConfig.getRecordTimestamp());
					config.getUpdateConfig().save(config.getSystemConfig().getConfigPath(), false, false);
				}
				
			}
			// The last up-sync echoed from the master is stored as the agent's last-sync mark,
			// which createSyncData reads on the next upstream pass; unlike the agent-level
			// handler, there is no reset branch here.
			config.getTasksRunned().setLastDownSync(syncData.syncTimestamp);
			config.getTasksRunned().setLastSync(syncData.lastUpSync);
			config.getTasksRunned().setServerSyncTime(syncData.serverSyncTime);
			config.getTasksRunned().save(agentHandler.getConfigHandler().getConfigPath(), true, true);
			
			//Check if time should be synchronised
			if (RuntimeUtils.getInstance().isRaspberry() && (properties.getHeaders().get("serverTime") != null)){
				syncTime(properties.getHeaders().get("serverTime").toString());
			}
		} catch (Exception e) {
			if (remoteDevice != null)
				LogManager.logger.getLogSync().severe("Failed to update local data for device: " + remoteDevice.deviceId + " source agent: " + syncData.agentId);
			AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).getLogSync(), e);
			result = false;
		} finally {
			
			if (device != null)
				device.releaseWriteLock(LogManager.logger.getLogSync());
			
			//Clear changeslist
			storeHandler.getStore().changelist = null;
			
			try {
				LockManager.getInstance().freeDownstreamTaskLock();
			} catch (Exception e1) {
				AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).getLogSync(), e1);
			}
		}

		return result;
	}

	/**
	 * Sets the machine clock to the server time when the two differ by more than five minutes. An
	 * empty or unparsable time string leaves serverTime null and changes nothing. Example: a 4
	 * minute gap in either direction is left alone and a 7 minute gap triggers setMachineDate. The
	 * absolute value makes the direction irrelevant, and exactly 5 minutes does not trigger
	 * because the test is strictly greater.
	 */
	private void syncTime(String serverTimeStr) {
		Date locTime = new Date();
		Date serverTime = null;
		if (!StringUtils.isNullOrEmpty(serverTimeStr)){
			try {
				serverTime = new DateTimeAdapter().unmarshal(serverTimeStr);
			} catch (Exception e) {
			}
		}
		
		if (serverTime != null){
			//Check if difference is more than 5 minutes
			int diff = Math.abs(DateUtils.getMinuteDifference(serverTime, locTime));
			if (diff > 5){
				try {
					LogManager.logger.getLogSync().info("Synchronizing local time with server time");
					PlatformUtils.setMachineDate(serverTime);
				} catch (Exception e) {
					// A failure to set the clock is logged and does not reach the caller.
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
				}
			}
		}
	}
	

	public boolean handleReceivedData(AMQP.BasicProperties properties, PelsaVelSyncData syncData, PrinterDetailInfo remoteDevice){
		return true;
	}
	
	
	
}
