/*
 * Holds SNMP polling, trap-receiver, local-agent and supply-level tuning values, plus a list of
 * SnmpSetting entries identified by string ids. Every scalar value is read and written through
 * synchronized accessors, so all of them share this instance's monitor. The constructor always
 * seeds the list with a default entry whose id is "-1", and the lookups scan that list in order.
 * buildChangesList and syncPropertyChanges compare or merge two copies of the config: top-level
 * values through ObjectChangesList under a null id, each setting under its own id, and removed
 * settings as "delete" records. encodePasswords and decodePasswords rewrite the settings'
 * passwords in place, and decodePasswords uses the inherited version number to choose between
 * decoding and re-saving.
 */
package components.core.configuration;

import components.base.branding.Branding;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;
import components.core.locale.ThreadLocalizer;
import components.snmp.SnmpVersionEnum;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Marked as a JAXB root element, so a whole instance can be marshalled to XML and unmarshalled
 * back.
 */
@XmlRootElement
public class SnmpConfig extends LockedConfig {

	private static final long serialVersionUID = 1L;

	/**
	 * decodePasswords writes this value into version after re-saving a config whose version is 1
	 * or lower. Later loads then take the decoding branch, which needs version > 1.
	 */
	protected int currentVersion() {
		return 3;
	}

	@ObjectPropertyChange
	private int numberOfSnmpThreads = 254;

	@ObjectPropertyChange
	private int numberOfLocalAgentThreads = 254;

	@ObjectPropertyChange
	private int trapReceiverPort = 162;

	@ObjectPropertyChange
	private String trapCommunity = "public";

	@ObjectPropertyChange
	private boolean trapReceiverEnabled = false;

	@ObjectPropertyChange
	private boolean allowDataOverwrite = false;

	@ObjectPropertyChange
	private boolean allowDataUpdate = false;

	@ObjectPropertyChange
	private boolean validateMacOnTrack = true;

	@ObjectPropertyChange
	private boolean allowHostnameSet = false;

	@ObjectPropertyChange
	private boolean allowModelUpdateOnScan = true;

	@ObjectPropertyChange
	private boolean disableNameResulution = false;

	@ObjectPropertyChange
	private boolean localAgentEnabled = false;

	@ObjectPropertyChange
	private boolean disableDeviceIconFetch = false;

	@ObjectPropertyChange
	private int localAgentPort = 9418;

	@ObjectPropertyChange
	private int localAgentTimeout = 3500;

	@ObjectPropertyChange
	private int levelMinus1 = 5;

	@ObjectPropertyChange
	private int levelMinus2 = -99999;

	@ObjectPropertyChange
	private int levelMinus3 = 90;

	@ObjectPropertyChange
	private int levelAlertLow = 5;

	@ObjectPropertyChange
	private int levelAlertEmpty = 0;

	@ObjectPropertyChange
	private int levelMinus4 = 10;

	@ObjectPropertyChange
	private int levelMinus5 = 3;

	@ObjectPropertyChange
	private int levelMinus100 = 5;

	@ObjectPropertyChange
	private int keepSupplyAlertRounds = 2;

	@ObjectPropertyChange
	private int keepWasteAlertRounds = 5;

	@ObjectPropertyChange
	private int supplyChangeCeiling = 60;

	@ObjectPropertyChange
	private int supplyChangeIncrease = 40;

	@ObjectPropertyChange
	private int supplyChangeMinLevel = 30;

	@ObjectPropertyChange
	private int supplyMaxIncrease = 20;

	@ObjectPropertyChange
	private int supplyMaxDecrease = 20;

	@ObjectPropertyChange
	private int supplyMaxDecreasePages = 100;

	@ObjectPropertyChange
	private int levelMinus3MinPages = 900;

	@ObjectPropertyChange
	private int minEstimatedDaysLevel = 5;

	@ObjectPropertyChange
	private boolean calcDecreasePages = true;

	@ObjectPropertyChange
	private boolean checkLevelPlausi = true;
	
	@ObjectPropertyChange
	private boolean checkOrderPlausi = true;

	@ObjectPropertyChange
	private boolean checkChangePlausi = true;

	@ObjectPropertyChange
	private boolean changeWithoutOrderOther = false;

	@ObjectPropertyChange
	private boolean skipSuppliesOnOpenCover = true;

	@ObjectPropertyChange
	private boolean autoResetIncLevels = true;

	@ObjectPropertyChange
	private boolean useTotalOIDs = false;

	/**
	 * The default of 0 turns off periodic full device updates, because isFullUpdateDeviceNeeded
	 * returns false for any value of 0 or below.
	 */
	@ObjectPropertyChange
	private int fullUpdateDeviceEvery = 0;

	@ObjectPropertyChange
	private int supplyMaxInconsistensCount = 5;

	@ObjectPropertyChange
	private boolean interpolateLevelMinus3 = false;

	@ObjectPropertyChange
	private boolean alertOrderLevelMinus3 = true;

	@ObjectPropertyChange
	private boolean enableKyoLocalAgent = false;

	@ObjectPropertyChange
	private int calcNLastChanges = 2;

	@ObjectPropertyChange
	private String snmpImplementation = "";

	@ObjectPropertyChange
	private int minutesUntilStaled = 5;
	
	/**
	 * The accessors lock on this instance, so a read never sees a write that another thread has
	 * only half finished.
	 */
	public synchronized int getLevelMinus3MinPages() {
		return levelMinus3MinPages;
	}

	public synchronized void setLevelMinus3MinPages(int levelMinus3MinPages) {
		this.levelMinus3MinPages = levelMinus3MinPages;
	}

	public synchronized int getCalcNLastChanges() {
		return calcNLastChanges;
	}

	public synchronized void setCalcNLastChanges(int calcNLastChanges) {
		this.calcNLastChanges = calcNLastChanges;
	}

	public synchronized boolean isCalcDecreasePages() {
		return calcDecreasePages;
	}

	public synchronized void setCalcDecreasePages(boolean calcDecreasePages) {
		this.calcDecreasePages = calcDecreasePages;
	}

	public synchronized int getTrapReceiverPort() {
		return trapReceiverPort;
	}

	public synchronized boolean isDisableNameResulution() {
		return disableNameResulution;
	}

	public synchronized void setDisableNameResulution(boolean disableNameResulution) {
		this.disableNameResulution = disableNameResulution;
	}

	public synchronized void setTrapReceiverPort(int trapReceiverPort) {
		this.trapReceiverPort = trapReceiverPort;
	}

	public synchronized String getTrapCommunity() {
		return trapCommunity;
	}

	public synchronized void setTrapCommunity(String trapCommunity) {
		this.trapCommunity = trapCommunity;
	}

	public synchronized boolean isTrapReceiverEnabled() {
		return trapReceiverEnabled;
	}

	public synchronized void setTrapReceiverEnabled(boolean trapReceiverEnabled) {
		this.trapReceiverEnabled = trapReceiverEnabled;
	}

	public synchronized int getNumberOfSnmpThreads() {
		return numberOfSnmpThreads;
	}

	public synchronized void setNumberOfSnmpThreads(int numberOfSnmpThreads) {
		this.numberOfSnmpThreads = numberOfSnmpThreads;
	}

	public synchronized int getNumberOfLocalAgentThreads() {
		return numberOfLocalAgentThreads;
	}

	public synchronized void setNumberOfLocalAgentThreads(int numberOfLocalAgentThreads) {
		this.numberOfLocalAgentThreads = numberOfLocalAgentThreads;
	}

	public synchronized boolean isAllowDataOverwrite() {
		return allowDataOverwrite;
	}

	public synchronized void setAllowDataOverwrite(boolean allowDataOverwrite) {
		this.allowDataOverwrite = allowDataOverwrite;
	}

	public synchronized boolean isDisableDeviceIconFetch() {
		return disableDeviceIconFetch;
	}

	public synchronized void setDisableDeviceIconFetch(boolean disableDeviceIconFetch) {
		this.disableDeviceIconFetch = disableDeviceIconFetch;
	}

	public synchronized boolean isAllowDataUpdate() {
		return allowDataUpdate;
	}

	public synchronized void setAllowDataUpdate(boolean allowDataUpdate) {
		this.allowDataUpdate = allowDataUpdate;
	}

	public synchronized int getLevelMinus1() {
		return levelMinus1;
	}

	public synchronized void setLevelMinus1(int levelMinus1) {
		this.levelMinus1 = levelMinus1;
	}

	public synchronized int getLevelMinus2() {
		return levelMinus2;
	}

	public synchronized void setLevelMinus2(int levelMinus2) {
		this.levelMinus2 = levelMinus2;
	}

	public synchronized int getLevelMinus3() {
		return levelMinus3;
	}

	public synchronized void setLevelMinus3(int levelMinus3) {
		this.levelMinus3 = levelMinus3;
	}

	public synchronized int getLevelMinus100() {
		return levelMinus100;
	}

	public synchronized void setLevelMinus100(int levelMinus100) {
		this.levelMinus100 = levelMinus100;
	}

	public synchronized boolean isInterpolateLevelMinus3() {
		return interpolateLevelMinus3;
	}

	public synchronized void setInterpolateLevelMinus3(boolean interpolateLevelMinus3) {
		this.interpolateLevelMinus3 = interpolateLevelMinus3;
	}

	public synchronized int getLevelMinus4() {
		return levelMinus4;
	}

	public synchronized void setLevelMinus4(int levelMinus4) {
		this.levelMinus4 = levelMinus4;
	}

	public synchronized int getLevelMinus5() {
		return levelMinus5;
	}

	public synchronized void setLevelMinus5(int levelMinus5) {
		this.levelMinus5 = levelMinus5;
	}

	public synchronized boolean isAllowModelUpdateOnScan() {
		return allowModelUpdateOnScan;
	}

	public synchronized void setAllowModelUpdateOnScan(boolean allowModelUpdateOnScan) {
		this.allowModelUpdateOnScan = allowModelUpdateOnScan;
	}

	public synchronized int getSupplyChangeCeiling() {
		return supplyChangeCeiling;
	}

	public synchronized void setSupplyChangeCeiling(int supplyChangeCeiling) {
		this.supplyChangeCeiling = supplyChangeCeiling;
	}

	public synchronized int getSupplyChangeIncrease() {
		return supplyChangeIncrease;
	}

	public synchronized void setSupplyChangeIncrease(int supplyChangeIncrease) {
		this.supplyChangeIncrease = supplyChangeIncrease;
	}

	public synchronized int getSupplyMaxDecrease() {
		return supplyMaxDecrease;
	}

	public synchronized void setSupplyMaxDecrease(int supplyMaxDecrease) {
		this.supplyMaxDecrease = supplyMaxDecrease;
	}

	public synchronized int getSupplyChangeMinLevel() {
		return supplyChangeMinLevel;
	}

	public synchronized void setSupplyChangeMinLevel(int supplyChangeMinLevel) {
		this.supplyChangeMinLevel = supplyChangeMinLevel;
	}

	public synchronized int getSupplyMaxInconsistensCount() {
		return supplyMaxInconsistensCount;
	}

	public synchronized void setSupplyMaxInconsistensCount(int supplyMaxInconsistensCount) {
		this.supplyMaxInconsistensCount = supplyMaxInconsistensCount;
	}

	public synchronized int getSupplyMaxDecreasePages() {
		return supplyMaxDecreasePages;
	}

	public synchronized void setSupplyMaxDecreasePages(int supplyMaxDecreasePages) {
		this.supplyMaxDecreasePages = supplyMaxDecreasePages;
	}

	public synchronized int getSupplyMaxIncrease() {
		return supplyMaxIncrease;
	}

	public synchronized void setSupplyMaxIncrease(int supplyMaxIncrease) {
		this.supplyMaxIncrease = supplyMaxIncrease;
	}

	public synchronized boolean isAlertOrderLevelMinus3() {
		return alertOrderLevelMinus3;
	}

	public synchronized void setAlertOrderLevelMinus3(boolean alertOrderLevelMinus3) {
		this.alertOrderLevelMinus3 = alertOrderLevelMinus3;
	}

	public synchronized int getLevelAlertLow() {
		return levelAlertLow;
	}

	public synchronized void setLevelAlertLow(int levelAlertLow) {
		this.levelAlertLow = levelAlertLow;
	}

	public synchronized int getLevelAlertEmpty() {
		return levelAlertEmpty;
	}

	public synchronized void setLevelAlertEmpty(int levelAlertEmpty) {
		this.levelAlertEmpty = levelAlertEmpty;
	}

	public synchronized boolean isCheckLevelPlausi() {
		return checkLevelPlausi;
	}

	public synchronized void setCheckLevelPlausi(boolean checkLevelPlausi) {
		this.checkLevelPlausi = checkLevelPlausi;
	}
	
	public synchronized boolean isCheckOrderPlausi() {
		return checkOrderPlausi;
	}

	public synchronized void setCheckOrderPlausi(boolean checkOrderPlausi) {
		this.checkOrderPlausi = checkOrderPlausi;
	}
	
	public synchronized boolean isCheckChangePlausi() {
		return checkChangePlausi;
	}

	public synchronized void setCheckChangePlausi(boolean checkChangePlausi) {
		this.checkChangePlausi = checkChangePlausi;
	}

	public synchronized boolean isAutoResetIncLevels() {
		return autoResetIncLevels;
	}

	public synchronized void setAutoResetIncLevels(boolean autoResetIncLevels) {
		this.autoResetIncLevels = autoResetIncLevels;
	}

	public synchronized boolean isAllowHostnameSet() {
		return allowHostnameSet;
	}

	public synchronized void setAllowHostnameSet(boolean allowHostnameSet) {
		this.allowHostnameSet = allowHostnameSet;
	}

	public synchronized boolean isValidateMacOnTrack() {
		return validateMacOnTrack;
	}

	public synchronized void setValidateMacOnTrack(boolean validateMacOnTrack) {
		this.validateMacOnTrack = validateMacOnTrack;
	}

	public synchronized boolean isSkipSuppliesOnOpenCover() {
		return skipSuppliesOnOpenCover;
	}

	public synchronized void setSkipSuppliesOnOpenCover(boolean skipSuppliesOnOpenCover) {
		this.skipSuppliesOnOpenCover = skipSuppliesOnOpenCover;
	}

	public synchronized boolean isEnableKyoLocalAgent() {
		return enableKyoLocalAgent;
	}

	public synchronized void setEnableKyoLocalAgent(boolean enableKyoLocalAgent) {
		this.enableKyoLocalAgent = enableKyoLocalAgent;
	}

	public synchronized int getMinEstimatedDaysLevel() {
		return minEstimatedDaysLevel;
	}

	public synchronized void setMinEstimatedDaysLevel(int minEstimatedDaysLevel) {
		this.minEstimatedDaysLevel = minEstimatedDaysLevel;
	}

	public synchronized int getKeepSupplyAlertRounds() {
		return keepSupplyAlertRounds;
	}

	public synchronized void setKeepSupplyAlertRounds(int keepSupplyAlertRounds) {
		this.keepSupplyAlertRounds = keepSupplyAlertRounds;
	}

	public synchronized int getKeepWasteAlertRounds() {
		return keepWasteAlertRounds;
	}

	public synchronized void setKeepWasteAlertRounds(int keepWasteAlertRounds) {
		this.keepWasteAlertRounds = keepWasteAlertRounds;
	}

	/**
	 * This list is public and not guarded by the accessors' monitor. Its order matters, because
	 * every lookup below returns the first entry that matches.
	 */
	public List<SnmpSetting> snmpSettings = new ArrayList<SnmpSetting>();

	/**
	 * Every instance, including the fresh one built by clone, starts with exactly one entry: the
	 * default setting.
	 */
	public SnmpConfig() {
		SnmpSetting ce = new SnmpSetting();

		// Add the default setting that will always exist.
		ce.setConfigName(Branding.agentShortName + " " + ThreadLocalizer.getRestLocalizer().translateDefaults("Default"));
		// getDefaultSetting finds this entry by the id "-1", so the id must stay unchanged for
		// that lookup to succeed.
		ce.setSnmpConfigId("-1");

		this.snmpSettings.add(ce);
	}

	/**
	 * Returns the first entry whose id equals "-1". It returns null only if that entry was
	 * removed, for example by a deletion applied in syncPropertyChanges. Each entry must have a
	 * non-null id, because equals is called on it.
	 */
	public SnmpSetting getDefaultSetting() {
		for (SnmpSetting ce : snmpSettings) {
			if (ce.getSnmpConfigId().equals("-1"))
				return ce;
		}
		
		return null;
	}

	/**
	 * Compares each entry's integer version with the V3 enum value and returns the first match, or
	 * null when no entry uses V3.
	 */
	public SnmpSetting getV3Setting() {
		for (SnmpSetting ce : snmpSettings) {
			if (ce.getVersion() == SnmpVersionEnum.V3.getValue())
				return ce;
		}
		return null;
	}

	/**
	 * Searches by exact id match. A null configId matches nothing and returns null, because
	 * String.equals(null) is false.
	 */
	public SnmpSetting getSetting(String configId) {
		for (SnmpSetting ce : snmpSettings) {
			if (ce.getSnmpConfigId().equals(configId))
				return ce;
		}
		return null;
	}

	/**
	 * Gives the entry a fresh UUID id when its id is null, empty or counts as zero, then appends
	 * it. Nothing checks for duplicates: adding an entry whose id already exists leaves two
	 * entries, and getSetting returns the earlier one.
	 */
	public void add(SnmpSetting config) {
		if (StringUtils.isNullOrEmptyOrZero(config.getSnmpConfigId())){
			config.setSnmpConfigId(getNewConfigId());
		}
		snmpSettings.add(config);
	}

	/**
	 * Each call returns a new UUID string, so generated ids do not collide with the fixed "-1"
	 * default id.
	 */
	public String getNewConfigId() {
		return StringUtils.getUUIDString();
	}

	public synchronized int getLocalAgentPort() {
		return localAgentPort;
	}

	public synchronized void setLocalAgentPort(int localAgentPort) {
		this.localAgentPort = localAgentPort;
	}

	public synchronized int getLocalAgentTimeout() {
		return localAgentTimeout;
	}

	public synchronized void setLocalAgentTimeout(int localAgentTimeout) {
		this.localAgentTimeout = localAgentTimeout;
	}

	public synchronized boolean isLocalAgentEnabled() {
		return localAgentEnabled;
	}

	public synchronized void setLocalAgentEnabled(boolean localAgentEnabled) {
		this.localAgentEnabled = localAgentEnabled;
	}

	public synchronized boolean isUseTotalOIDs() {
		return useTotalOIDs;
	}

	public synchronized void setUseTotalOIDs(boolean useTotalOIDs) {
		this.useTotalOIDs = useTotalOIDs;
	}

	public synchronized String getSnmpImplementation() {
		return snmpImplementation;
	}

	public synchronized void setSnmpImplementation(String snmpImplementation) {
		this.snmpImplementation = snmpImplementation;
	}

	public synchronized boolean isChangeWithoutOrderOther() {
		return changeWithoutOrderOther;
	}

	public synchronized void setChangeWithoutOrderOther(boolean changeWithoutOrderOther) {
		this.changeWithoutOrderOther = changeWithoutOrderOther;
	}

	public synchronized int getMinutesUntilStaled() {
		return minutesUntilStaled;
	}

	public synchronized void setMinutesUntilStaled(int minutesUntilStaled) {
		this.minutesUntilStaled = minutesUntilStaled;
	}

	/**
	 * Decides whether a full device update is due, from the interval in days and the last recorded
	 * full update in runned.
	 */
	public synchronized boolean isFullUpdateDeviceNeeded(TasksRunned runned) {
		// An interval of zero or below disables the check completely, whatever runned holds.
		if (this.fullUpdateDeviceEvery <= 0)
			return false;

		Date last = runned.getLastFullDevicesUpdate();
		// With no full update recorded, the update counts as due right away, at any hour.
		if (last == null)
			return true;

		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(last.getTime());
		Calendar c2 = Calendar.getInstance();
		c2.setTime(new Date());

		// Moves the last run forward by the interval. For example, a last run on day 1 at 09:00
		// with an interval of 7 gives day 8 at 09:00.
		c1.add(Calendar.DAY_OF_YEAR, this.getFullUpdateDeviceEvery());

		// Both conditions must hold. On day 8 at 11:30, now is after the due time and the hour is
		// 11, which is above 10, so the result is true. On day 8 at 10:45 the hour is exactly 10,
		// so the result is false. An overdue update therefore waits until 11:00 local time on the
		// default calendar.
		if (c2.after(c1) && c2.get(Calendar.HOUR_OF_DAY) > 10) {
			return true;
		}

		return false;
	}

	public synchronized int getFullUpdateDeviceEvery() {
		return fullUpdateDeviceEvery;
	}

	public synchronized void setFullUpdateDeviceEvery(int fullUpdateDeviceEvery) {
		this.fullUpdateDeviceEvery = fullUpdateDeviceEvery;
	}

	/**
	 * Treats origConfig as the old state and this as the new one. The list starts with the
	 * top-level property differences and gains one block of differences for each setting present
	 * on both sides. A setting that exists only in this adds no record here. A setting that exists
	 * only in origConfig adds a "delete" record.
	 */
	public ObjectChangesList buildChangesList(SnmpConfig origConfig, String userId) throws NoSuchFieldException, SecurityException,
			IllegalAccessException {
		ObjectChangesList changes = ObjectChangesList.buildChangesList(null, origConfig, this, userId);
		for (SnmpSetting se : this.snmpSettings) {
			// Entries without a usable id cannot be matched against origConfig, so they are
			// skipped.
			if (!StringUtils.isNullOrEmptyOrZero(se.getSnmpConfigId())) {
				SnmpSetting old = origConfig.getSetting(se.getSnmpConfigId());
				// The setting's id is passed as the key, so these differences stay separate from
				// the top-level ones, which use a null key.
				if (old != null)
					ObjectChangesList.buildChangesList(changes, se.getSnmpConfigId(), old, se, null);
			}
		}
		// A setting is treated as deleted when this has no entry with the same id.
		for (SnmpSetting se : origConfig.snmpSettings) {
			if (this.getSetting(se.getSnmpConfigId()) == null) {
				ObjectChange objectChange = new ObjectChange(null, se.getSnmpConfigId(), SnmpSetting.class.getSimpleName(), "delete",
						null, null);
				changes.add(objectChange);
			}
		}
		return changes;
	}

	/**
	 * Merges two diverged copies, mutating both this and origConfig, and returns this.
	 * origChangeList holds the changes made on origConfig's side, and changedChangeList holds the
	 * changes made on this side.
	 */
	public SnmpConfig syncPropertyChanges(SnmpConfig origConfig, ObjectChangesList origChangeList,
			ObjectChangesList changedChangeList) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException,
			InterruptedException {

		// First removes from this every setting that the orig side deleted. Without this step, the
		// final loop would copy those settings back into origConfig.
		for (ObjectChange item : origChangeList.getDeletions(null, SnmpSetting.class.getSimpleName())) {
			try {
				SnmpSetting snmpSetting = getSetting(item.objectId2);
				// Any exception thrown during one lookup or removal is ignored, so that deletion
				// is skipped and the loop carries on.
				if (snmpSetting != null)
					this.snmpSettings.remove(snmpSetting);
			} catch (Exception e) {
			}
		}

		// Applies this side's deletions to origConfig before the settings are merged, so
		// origConfig no longer holds them when the loop below runs.
		for (ObjectChange item : changedChangeList.getDeletions(null, SnmpSetting.class.getSimpleName())) {
			try {
				SnmpSetting snmpSetting = origConfig.getSetting(item.objectId2);
				if (snmpSetting != null)
					origConfig.snmpSettings.remove(snmpSetting);
			} catch (Exception e) {
			}
		}

		// Top-level values are synced between the two configs, with each side supplying its latest
		// changes recorded under a null id for the SnmpConfig type.
		ObjectChangesList.syncPropertyChanges(origConfig, origChangeList.getMaxChanges(null, SnmpConfig.class.getSimpleName()), this, changedChangeList.getMaxChanges(null, SnmpConfig.class.getSimpleName()));
		for (SnmpSetting se : this.snmpSettings) {
			SnmpSetting snmpSetting = origConfig.getSetting(se.getSnmpConfigId());
			// A setting missing from origConfig is added to it as the same object, so after the
			// merge both configs share that instance. add may also give it a new id if its id is
			// empty.
			if (snmpSetting == null)
				origConfig.add(se);
			else
				ObjectChangesList.syncPropertyChanges(snmpSetting,  origChangeList.getMaxChanges(se.getSnmpConfigId(), SnmpSetting.class.getSimpleName()), se, changedChangeList.getMaxChanges(se.getSnmpConfigId(), SnmpSetting.class.getSimpleName()));
		}
		return this;
	}

	@Override
	public boolean needsSync(boolean force, ObjectChangesList changeList, Timestamp syncTimestamp) throws InterruptedException {
		// The superclass check runs first. The loop only adds cases where a single setting's id
		// has a recorded change under its class name.
		if (super.needsSync(force, changeList, syncTimestamp))
			return true;

		for (SnmpSetting se : this.snmpSettings) {
			if (changeList.hasChange(se.getSnmpConfigId(), se.getClass().getSimpleName())) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Builds a fresh config, whose list already holds a default entry, then copies this instance's
	 * fields onto it. If the copy fails, the exception is ignored and the result is returned with
	 * whatever fields were copied before the failure, the rest keeping constructor defaults.
	 */
	@Override
	public SnmpConfig clone() {
		SnmpConfig config = new SnmpConfig();
		
		try {
			BeanUtils.copyObject(this, config);
		} catch (IllegalAccessException | NoSuchFieldException e) {
		}
		
		return config;
	}
	
	/**
	 * Replaces each non-empty auth and privacy password in place with its encoded form. Nothing
	 * marks a setting as already encoded, so every call applies encodePassword again.
	 */
	public void encodePasswords()
	{
		for (SnmpSetting setting : snmpSettings) {
			if (!StringUtils.isNullOrEmpty(setting.getAuthPassword()))
				setting.setAuthPassword(encodePassword(setting.getAuthPassword()));
			if (!StringUtils.isNullOrEmpty(setting.getPrivPassword()))
				setting.setPrivPassword(encodePassword(setting.getPrivPassword()));
		}
	}
	
	/**
	 * When version is above 1, each non-empty password is decoded in place. Otherwise the
	 * passwords are left as they are, the file is saved again, and version is raised to
	 * currentVersion.
	 */
	public void decodePasswords(String path)
	{
		if (version > 1) {
			for (SnmpSetting setting : snmpSettings) {
				if (!StringUtils.isNullOrEmpty(setting.getAuthPassword()))
					setting.setAuthPassword(decodePassword(setting.getAuthPassword()));
				if (!StringUtils.isNullOrEmpty(setting.getPrivPassword()))
					setting.setPrivPassword(decodePassword(setting.getPrivPassword()));
			}
		} else {
			// Older config version: save it again and move to the current version
			try {
				// A null path skips the save, but version is still raised. If save throws, the
				// exception is ignored and the assignment to version below is skipped, so version
				// stays unchanged.
				if (path != null)
					save(path, true, true);
				version = currentVersion();
			} catch (Exception e) {
			}
		}
	}
}
