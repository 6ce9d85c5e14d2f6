/*
 * Holds the device tracking settings: which kinds of data to track, an A3 factor, and three
 * schedules (track, re-track and status) stored as TaskIntervalConfig objects. Its main work is
 * building a DeviceUpdateOptions for each kind of device poll: initial SNMP scan, new device, full
 * update, data update and status update. Each one combines the device's own fetch flags with the
 * global SNMP settings read from ConfigManager's current config. The scan and new-device options
 * also request inventory such as type, MAC, descriptions and toner, tray and cover lists. The
 * periodic options request only levels and state, and refetch the toner list when it looks
 * incomplete. Change handling diffs and merges the top-level fields first, then each nested
 * interval config under its own field name, and needsSync checks those same three names.
 */
package components.core.configuration;

import components.base.utils.StringUtils;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;
import components.core.device.DeviceUpdateOptions;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.TrackingWarningFlags;
import components.core.manager.ConfigManager;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TrackingConfig extends LockedConfig {
	private static final long serialVersionUID = 1L;
	@Override
	protected int currentVersion() { return 0; }
	
	/**
	 * Defaults to 2 and, unlike the flags below, carries no ObjectPropertyChange annotation.
	 */
	private int a3Factor = 2;
	
	/**
	 * The boolean settings below are tagged with ObjectPropertyChange, which marks them for the
	 * reflective diff and merge done through ObjectChangesList.
	 */
	@ObjectPropertyChange
	private boolean trackCounters = true;
	@ObjectPropertyChange
	private boolean trackColorLevelCounters = false;
	@ObjectPropertyChange
	private boolean trackExtendedCounters = false;
	@ObjectPropertyChange
	private boolean trackSuppliesLevels = true;
	@ObjectPropertyChange
	private boolean trackTrays = true;
	@ObjectPropertyChange
	private boolean trackCovers = false;
	@ObjectPropertyChange
	private boolean trackAlerts = true;
	@ObjectPropertyChange
	private boolean trackStatus = true;
	@ObjectPropertyChange
	private boolean enableReTrack = false;
	@ObjectPropertyChange
	private boolean refetchMissingSupplies = true;
	@ObjectPropertyChange
	private boolean refetchMissingTrays = true;
	@ObjectPropertyChange
	private boolean refetchMissingCovers = true;
	
	/**
	 * The track schedule defaults to unit Hour, value 1.
	 */
	private TaskIntervalConfig trackIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Hour, 1, true);
	/**
	 * No initializer here; the constructor builds the re-track schedule because it needs extra
	 * setup after construction.
	 */
	private TaskIntervalConfig reTrackIntervalConfig;
	/**
	 * The status schedule defaults to unit Minute, value 10.
	 */
	private TaskIntervalConfig statusIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Minute, 10, false);
	
	public synchronized int getA3Factor() {
		return a3Factor;
	}
	public synchronized void setA3Factor(int a3Factor) {
		this.a3Factor = a3Factor;
	}
	/**
	 * The re-track schedule starts as unit Minute, value 30, then gets runMinute 15 and
	 * setHours(true) on top of the constructor arguments.
	 */
	public TrackingConfig() {
		reTrackIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Minute, 30, false);
		reTrackIntervalConfig.runMinute = 15;
		reTrackIntervalConfig.setHours(true);
	}
	public synchronized TaskIntervalConfig getTrackIntervalConfig() {
		return trackIntervalConfig;
	}
	public synchronized void setTrackIntervalConfig(TaskIntervalConfig trackIntervalConfig) {
		this.trackIntervalConfig = trackIntervalConfig;
	}
	public synchronized TaskIntervalConfig getReTrackIntervalConfig() {
		return reTrackIntervalConfig;
	}
	public synchronized void setReTrackIntervalConfig(TaskIntervalConfig reTrackIntervalConfig) {
		this.reTrackIntervalConfig = reTrackIntervalConfig;
	}
	public synchronized TaskIntervalConfig getStatusIntervalConfig() {
		return statusIntervalConfig;
	}
	public synchronized void setStatusIntervalConfig(TaskIntervalConfig statusIntervalConfig) {
		this.statusIntervalConfig = statusIntervalConfig;
	}
	public synchronized boolean isTrackCounters() {
		return trackCounters;
	}
	public synchronized void setTrackCounters(boolean trackCounters) {
		this.trackCounters = trackCounters;
	}
	public synchronized boolean isTrackExtendedCounters() {
		return trackExtendedCounters;
	}
	public synchronized void setTrackExtendedCounters(boolean trackExtendedCounters) {
		this.trackExtendedCounters = trackExtendedCounters;
	}
	public synchronized boolean isTrackSuppliesLevels() {
		return trackSuppliesLevels;
	}
	public synchronized void setTrackSuppliesLevels(boolean trackSuppliesLevels) {
		this.trackSuppliesLevels = trackSuppliesLevels;
	}
	public synchronized boolean isTrackTrays() {
		return trackTrays;
	}
	public synchronized void setTrackTrays(boolean trackTrays) {
		this.trackTrays = trackTrays;
	}
	public synchronized boolean isTrackCovers() {
		return trackCovers;
	}
	public synchronized void setTrackCovers(boolean trackCovers) {
		this.trackCovers = trackCovers;
	}
	public synchronized boolean isTrackAlerts() {
		return trackAlerts;
	}
	public synchronized void setTrackAlerts(boolean trackAlerts) {
		this.trackAlerts = trackAlerts;
	}
	public synchronized boolean isTrackStatus() {
		return trackStatus;
	}
	public synchronized void setTrackStatus(boolean trackStatus) {
		this.trackStatus = trackStatus;
	}
	public synchronized boolean isRefetchMissingSupplies() {
		return refetchMissingSupplies;
	}
	public synchronized void setRefetchMissingSupplies(boolean refetchMissingSupplies) {
		this.refetchMissingSupplies = refetchMissingSupplies;
	}
	public synchronized boolean isRefetchMissingTrays() {
		return refetchMissingTrays;
	}
	public synchronized void setRefetchMissingTrays(boolean refetchMissingTrays) {
		this.refetchMissingTrays = refetchMissingTrays;
	}
	public synchronized boolean isRefetchMissingCovers() {
		return refetchMissingCovers;
	}
	public synchronized void setRefetchMissingCovers(boolean refetchMissingCovers) {
		this.refetchMissingCovers = refetchMissingCovers;
	}
	public synchronized boolean isEnableReTrack() {
		return enableReTrack;
	}
	public synchronized void setEnableReTrack(boolean enableReTrack) {
		this.enableReTrack = enableReTrack;
	}
	public synchronized boolean isTrackColorLevelCounters() {
		return trackColorLevelCounters;
	}
	public synchronized void setTrackColorLevelCounters(boolean trackColorLevelCounters) {
		this.trackColorLevelCounters = trackColorLevelCounters;
	}
	
	public DeviceUpdateOptions getSnmpScanOptions(NetworkDevice device) {
		// Inventory items (type, MAC, descriptions, toner, tray and cover lists, client) are
		// always requested; level and state data depends on the device's fetch flags. The MAC is
		// not validated.
		DeviceUpdateOptions options = new DeviceUpdateOptions();
		options.validateMac = false;
		options.type = true;
		options.macAddress = true;
		options.description = true;
		options.printerDescription = true;
		options.toners = true;
		if (device.isFetchTonerLevels())
			options.tonerLevels = true;
		
		if (device.isFetchCounters())
			options.counters = true;
		
		options.inputTrays = true;
		options.outputTrays = true;
		
		// The input and output tray levels both follow the same isFetchTrays flag.
		if (device.isFetchTrays())
			options.inputtrayLevels = true;
		if (device.isFetchTrays())
			options.outputtrayLevels = true;
		options.covers = true;
		// Cover status is read when the device fetches covers, or whenever the global
		// skip-supplies-on-open-cover setting is on, even if the device does not fetch covers.
		if (device.isFetchCovers() || ConfigManager.getCurrentConfig().getSnmpConfig().isSkipSuppliesOnOpenCover())
			options.coverStatus = true;
			
		// Console and status are always requested together.
		if (device.isFetchStatus()) {
			options.console = true;
			options.status = true;
		}
		if (device.isFetchAlerts())
			options.alerts = true;
		
		options.client = true;
		
		return options;
	}
	
	/**
	 * Same selection as getSnmpScanOptions, except for MAC validation and the set-management step
	 * at the end.
	 */
	public DeviceUpdateOptions getNewDeviceOptions(NetworkDevice device) {
		DeviceUpdateOptions options = new DeviceUpdateOptions();
		// The MAC is validated only if the device already has one; a null or empty macAddress
		// gives validateMac false.
		options.validateMac = !StringUtils.isNullOrEmpty(device.macAddress);
		options.type = true;
		options.macAddress = true;
		options.description = true;
		options.printerDescription = true;
		options.toners = true;
		
		if (device.isFetchTonerLevels())
			options.tonerLevels = true;
		if (device.isFetchCounters())
			options.counters = true;
		options.inputTrays = true;
		options.outputTrays = true;
		if (device.isFetchTrays())
			options.inputtrayLevels = true;
		if (device.isFetchTrays())
			options.outputtrayLevels = true;
		options.covers = true;
		if (device.isFetchCovers() || ConfigManager.getCurrentConfig().getSnmpConfig().isSkipSuppliesOnOpenCover())
			options.coverStatus = true;
		if (device.isFetchStatus()) {
			options.console = true;
			options.status = true;
		}
		if (device.isFetchAlerts())
			options.alerts = true;

		options.client = true;
		
		// Management values are set only when the global allow-data-update setting is on and the
		// pendingSet bit is present in trackingWarningFlags. A bitwise AND above 0 means that bit
		// is set.
		if (ConfigManager.getCurrentConfig().getSnmpConfig().isAllowDataUpdate() && (device.trackingWarningFlags & TrackingWarningFlags.pendingSet.getValue()) > 0)
			options.setManagement = true;
		
		return options;
	}
	
	/**
	 * Requests no inventory lists, only levels and state by device flag; the toner list is
	 * refetched only when the stored one looks incomplete.
	 */
	public DeviceUpdateOptions getFullUpdateOptions(NetworkDevice device) {
		DeviceUpdateOptions options = new DeviceUpdateOptions();
		// MAC validation follows the global validate-MAC-on-track setting.
		options.validateMac = ConfigManager.getCurrentConfig().getSnmpConfig().isValidateMacOnTrack();
		if (device.isFetchTonerLevels())
			options.tonerLevels = true;
		if (device.isFetchCounters())
			options.counters = true;
		if (device.isFetchTrays())
			options.inputtrayLevels = true;
		if (device.isFetchTrays())
			options.outputtrayLevels = true;
		if (device.isFetchCovers() || ConfigManager.getCurrentConfig().getSnmpConfig().isSkipSuppliesOnOpenCover())
			options.coverStatus = true;
		if (device.isFetchStatus()) {
			options.console = true;
			options.status = true;
		}
		if (device.isFetchAlerts())
			options.alerts = true;
		options.client = true;
		
		// A toner with a color index but no color triggers a refetch. For example, colorIndex 2
		// with tonerColor 0 sets toners true.
		if (device.printDevice != null && device.printDevice.toners != null) {
			for (Toner t : device.printDevice.toners) {
				if (t.colorIndex > 0 && t.tonerColor <= 0)
					options.toners = true;
			}
			
			// Otherwise the stored toner count is compared with the definition's expected
			// supplies. Expected 4 with 3 stored gives a refetch. Expected 0 skips the check.
			if (!options.toners) {
				// Any exception from the definition lookup is swallowed, so the options are still
				// returned with toners left false.
				try {
					DeviceDefinition devDef = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);
					if (devDef != null && devDef.getExpectedSupplies() > 0 && devDef.getExpectedSupplies() != device.printDevice.toners.size())
						options.toners = true;
				}
				catch (Exception e) {
					
				}
			}
		}
		return options;
	}
	
	/**
	 * A lighter periodic poll: toner levels, counters and client, plus the same toner-list check
	 * as the full update.
	 */
	public DeviceUpdateOptions getDataUpdateOptions(NetworkDevice device) {
		DeviceUpdateOptions options = new DeviceUpdateOptions();
		options.validateMac = ConfigManager.getCurrentConfig().getSnmpConfig().isValidateMacOnTrack();
		if (device.isFetchTonerLevels())
			options.tonerLevels = true;
		// Alerts are requested only when the device fetches both alerts and toner levels.
		if (device.isFetchAlerts() && device.isFetchTonerLevels())
			options.alerts = true;
		if (device.isFetchCounters())
			options.counters = true;
		// Cover status follows the global setting alone; the device's cover flag is not consulted
		// here.
		options.coverStatus = ConfigManager.getCurrentConfig().getSnmpConfig().isSkipSuppliesOnOpenCover();
		options.client = true;
		
		if (device.printDevice != null && device.printDevice.toners != null) {
			for (Toner t : device.printDevice.toners) {
				if (t.colorIndex > 0 && t.tonerColor <= 0)
					options.toners = true;
			}
			if (!options.toners) {
				try {
					DeviceDefinition devDef = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);
					if (devDef != null && devDef.getExpectedSupplies() > 0 && devDef.getExpectedSupplies() != device.printDevice.toners.size())
						options.toners = true;
				}
				catch (Exception e) {
					
				}
			}
		}
		
		return options;
	}
	
	/**
	 * Requests trays, covers, status and alerts by device flag; supply data is added only for a
	 * device with a held change.
	 */
	public DeviceUpdateOptions getStatusUpdateOptions(NetworkDevice device) {
		DeviceUpdateOptions options = new DeviceUpdateOptions();
		options.validateMac = ConfigManager.getCurrentConfig().getSnmpConfig().isValidateMacOnTrack();
		if (device.isFetchTrays())
			options.inputtrayLevels = true;
		if (device.isFetchTrays())
			options.outputtrayLevels = true;
		if (device.isFetchCovers() || ConfigManager.getCurrentConfig().getSnmpConfig().isSkipSuppliesOnOpenCover())
			options.coverStatus = true;
		if (device.isFetchStatus()) {
			options.console = true;
			options.status = true;
		}
		if (device.isFetchAlerts())
			options.alerts = true;
		// With a held change, toner levels and counters are read in this poll too, each still
		// gated by its own device flag.
		if (device.hasHeldChange()) {
			if (device.isFetchTonerLevels())
				options.tonerLevels = true;
			if (device.isFetchCounters())
				options.counters = true;
		}
			
		// Same set-management rule as getNewDeviceOptions.
		if (ConfigManager.getCurrentConfig().getSnmpConfig().isAllowDataUpdate() && (device.trackingWarningFlags & TrackingWarningFlags.pendingSet.getValue()) > 0)
			options.setManagement = true;
		
		return options;
	}
	
	public void encodePasswords() {
	}
	
	public void decodePasswords(String path) {
	}
	/**
	 * Diffs the top-level fields into a new list, then adds each interval config's diff under its
	 * field name. origConfig must be non-null, since its getters are called directly.
	 */
	public ObjectChangesList buildChangesList(TrackingConfig origConfig, String user) throws NoSuchFieldException, SecurityException, IllegalAccessException {
		ObjectChangesList changes = ObjectChangesList.buildChangesList(null, origConfig, this, user);
		
		ObjectChangesList.buildChangesList(changes, "trackIntervalConfig", null, origConfig.getTrackIntervalConfig(), this.getTrackIntervalConfig(), user);
		ObjectChangesList.buildChangesList(changes, "reTrackIntervalConfig", null, origConfig.getReTrackIntervalConfig(), this.getReTrackIntervalConfig(), user);
		ObjectChangesList.buildChangesList(changes, "statusIntervalConfig", null, origConfig.getStatusIntervalConfig(), this.getStatusIntervalConfig(), user);
		
		return changes;
	}
	public TrackingConfig syncPropertyChanges(TrackingConfig originalObj, ObjectChangesList origChangesList, ObjectChangesList changedChangesList) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {
		
		// The top-level merge always runs using the latest changes recorded under
		// "TrackingConfig". The interval configs are merged only when an original object exists.
		// The method returns this.
		ObjectChangesList.syncPropertyChanges(originalObj, origChangesList.getMaxChanges(null, "TrackingConfig"), this, changedChangesList.getMaxChanges(null, "TrackingConfig"));
		
		if (originalObj != null)
			ObjectChangesList.syncPropertyChanges(originalObj.getTrackIntervalConfig(), origChangesList.getMaxChanges(null, "trackIntervalConfig"), this.getTrackIntervalConfig(), changedChangesList.getMaxChanges(null, "trackIntervalConfig"));
		
		if (originalObj != null)
			ObjectChangesList.syncPropertyChanges(originalObj.getReTrackIntervalConfig(), origChangesList.getMaxChanges(null, "reTrackIntervalConfig"), this.getReTrackIntervalConfig(), changedChangesList.getMaxChanges(null, "reTrackIntervalConfig"));
		
		if (originalObj != null)
			ObjectChangesList.syncPropertyChanges(originalObj.getStatusIntervalConfig(), origChangesList.getMaxChanges(null, "statusIntervalConfig"), this.getStatusIntervalConfig(), changedChangesList.getMaxChanges(null, "statusIntervalConfig"));
		
		return this;
	}
	
	@Override
	public boolean needsSync(boolean force, ObjectChangesList changesList, Timestamp changeTimestamp) throws InterruptedException{
		// The base class check runs first. If it finds nothing, any change recorded under one of
		// the three interval config names also forces a sync, so changesList must be non-null at
		// that point.
		if (super.needsSync(force, changesList, changeTimestamp))
			return true;
		
		if (changesList.hasChange(null, "trackIntervalConfig"))
			return true;
		if (changesList.hasChange(null, "statusIntervalConfig"))
			return true;
		if (changesList.hasChange(null, "reTrackIntervalConfig"))
			return true;
		
		return false;
	}
}
