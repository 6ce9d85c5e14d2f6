package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.utils.PathUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.configuration.ISystemConfig;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;
import components.core.manager.AgentManager;

import java.io.File;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * SystemConfig class.
 * </p>
 *
 * Basic system configuration of Agent
 *
 *
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlType(propOrder = { "agentId", "skipEcho", "writeDeviceStatus", "deviceStatusPath", "threadedDeviceLoad", "historyDays",
        "maxLoadingThreads","maxLevelHistoryDeep", "logLevel", "logLevelScheduler", 
		"logLevelSNMP", "logLevelSync", "logLevelPerformance", "logLevelInterface", "maxLogfileSize", "maxLogfiles", "maxSyncLogfileSize", "maxSyncLogfiles",
		"enableSyslogTarget", "syslogServer", "syslogServerPort", "syslogMessageHost", "syslogFacility", "syslogMailFacility", "syslogMessageFormat", "enableAuthLog", "fetchedDataSaveMode",
		"deviceWebProtocol", "deviceWebAddress", "disableHistoryDaysSync"})
public class SystemConfig extends LockedConfig implements ISystemConfig {
	

	// JAXB writes only the properties listed in propOrder, in that order. It rejects the class if
	// a mapped getter/setter pair is missing from that list. The path properties stay out because
	// their getters are @XmlTransient. Any new persisted setting has to be added to propOrder as
	// well.
	private static final long serialVersionUID = 1L;

	protected int currentVersion() {
		return 5;
	}

	// Identifier of this server site
	protected String agentId;
	
	// Not in propOrder, and its getter is @XmlTransient, so it is not written with the rest of the
	// configuration.
	private String systemId;
	private TaskIntervalConfig garbageCollectorIntervalConfig;
	private TaskIntervalConfig updateCheckIntervalConfig;
	private TaskIntervalConfig updateReCheckIntervalConfig;
	
	@ObjectPropertyChange 
	private String logLevel = Level.INFO.getName();
	@ObjectPropertyChange 
	private String logLevelScheduler = Level.INFO.getName();
	@ObjectPropertyChange 
	private String logLevelSNMP = Level.INFO.getName();
	@ObjectPropertyChange 
	private String logLevelSync = Level.INFO.getName();
	@ObjectPropertyChange 
	private String logLevelPerformance = Level.INFO.getName();
	@ObjectPropertyChange 
	private int maxLogfileSize = 10242880;
	@ObjectPropertyChange 
	private int maxLogfiles = 5;
	@ObjectPropertyChange 
	private int maxSyncLogfileSize = 10242880;
	@ObjectPropertyChange 
	private int maxSyncLogfiles = 5;
	@ObjectPropertyChange
	protected boolean writeDeviceStatus = false;
	@ObjectPropertyChange
	private String deviceStatusPath;

	@ObjectPropertyChange
	private boolean threadedDeviceLoad=true;
	// The default is 5 * 365 = 1825 days, without leap days.
	@ObjectPropertyChange
	private int historyDays = 5 * 365;
	@ObjectPropertyChange
	private int maxLoadingThreads=0;
	@ObjectPropertyChange
	private int fetchedDataSaveMode = 2;
	@ObjectPropertyChange
	private int maxLevelHistoryDeep = 0;
	
	@ObjectPropertyChange
	private boolean enableAuthLog = false;
	
	@ObjectPropertyChange
	private boolean disableHistoryDaysSync = false;
	
	@ObjectPropertyChange
	private boolean enableSyslogTarget = false;

	@ObjectPropertyChange
	private String syslogServer = "127.0.0.1";
	// 514 is the standard syslog port.
	@ObjectPropertyChange
	private int syslogServerPort = 514;
	@ObjectPropertyChange
	private String syslogMessageHost = "";
	@ObjectPropertyChange
	private String syslogFacility = "USER";
	@ObjectPropertyChange
	private String syslogMailFacility = "MAIL";
	// Uses java.util.Formatter positional placeholders up to %6$s, so whatever formats with it
	// must supply at least six arguments. %n ends the line with the platform line separator.
	@ObjectPropertyChange
	private String syslogMessageFormat = "[%4$s][%3$s] - %5$s %6$s%n";

	
	@ObjectPropertyChange
	private boolean skipEcho = false;
	
	
	private String deviceWebProtocol = "http";  //protocol for device web devices
	private String deviceWebAddress = "ipAddress";  //address property for device web link

	
	//Agent
	protected String baseDataPath;
	// Directory for any Public MIB definitions
	private String publicMibFilePath = "/mibs";
	// Directory for the device definitions
	protected String deviceDefinitionPath = "/devicedefs";
	// Directory for the device lists
	private String deviceListsPath = "/scans";
	// Directory for Embedded Database
	private String embeddedDbPath = "/db";
	// Directory for Report Table definition Files
	private String ddlPath = "/ddl";
	// Path to persist alertsets
	private String alertSetsPath = "/alertsets";
	// Path of filters for alerting
	private String alertFilterPath = "/alertfilters";
	// Path to log files
	private String logFilesPath = "/log";
	// Path to auth log files
	private String authLogFilesPath = "/authlog";
	
	// Path to configuration files
	private String configPath = "/config";
	// Path to certificates, keys
	private String certPath = "/certs";
	//path for branding information
	private String brandingPath = "/branding";
	// Path to alert templates
	private String templatePath = "/templates";
	// Path to custom templates
	private String customTplPath = "/customtpls";
	
	// Path to mibWalks
	private String mibWalkPath = "/mibwalks";
	// Path to temp files
	private String tempPath = "/temp";
	// Path to notifications
	private String notificationPath = "/notifications";
	// Path to tickets
	private String ticketPath = "/notifications/tickets";
	// Path to ctxCache
	private String ctxCachePath = "/ctxCache";
	// Path to backups
	private String backupPath = "/backups";
	// Path trackdata
	private String trackdataPath = "/taskTrack";
	// Path to gui cache
	private String guicachePath = "/guicache";
	// Path to device icons
	private String deviceiconsPath = "/guicache/deviceicons";
	//Path to thin agent collected alert set data
	private String pelsaVelDataPath;
	//Path to alert set counter data
	private String offlineCounterDataPath;
	
	
	
	/**
	 * <p>
	 * Constructor for SystemConfig.
	 * </p>
	 *
	 * @param baseDataPath a {@link java.lang.String} object.
	 */
	public SystemConfig(String baseDataPath) {
		this.baseDataPath = baseDataPath;
		initIntervalConfigs();
	}

	// Used when the configuration is unmarshalled. baseDataPath and agentId stay null until the
	// loaded values are set, and until then getBaseDataPath would begin with the text "null".
	protected SystemConfig() {
		//Variables will be loaded from config file
		initIntervalConfigs();
	}
	
	private void initIntervalConfigs() {
//		defaults
		garbageCollectorIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Day, 1, true);
		garbageCollectorIntervalConfig.setDays(true); // run every day
		garbageCollectorIntervalConfig.setHours(false); // don't choose specific hours
		garbageCollectorIntervalConfig.setHour(1, true); // run at 1am
		// Garbage collection runs daily at 01:25. Unlike the update checks, this time is fixed for
		// every instance.
		garbageCollectorIntervalConfig.runMinute=25;
		
		//updateCheckIntervalConfig starts at a random time between 3am and 6am
		//every day
		updateCheckIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Day, 1, true);
		updateCheckIntervalConfig.setDays(true); // run every day
		updateCheckIntervalConfig.setHours(false); // don't choose specific hours
		updateCheckIntervalConfig.setHour(2, true); // run at 2am
		updateCheckIntervalConfig.runMinute=0;
		
		
		// nextInt(1, 180) yields 1 to 179 minutes. Added to 03:00 this gives 03:01 through 05:59;
		// for example, 95 gives 04:35. A new time is drawn for every instance, including each one
		// built on load, because JAXB does not write the interval configs (their getters are
		// @XmlTransient).
		int randomMinutes = ThreadLocalRandom.current().nextInt(1, 180);
		Calendar checkCalendar=Calendar.getInstance();
		checkCalendar.set(Calendar.HOUR_OF_DAY, 3);
		checkCalendar.set(Calendar.MINUTE, 0);
		// Only the hour and minute are read back, so the date that getInstance supplies does not
		// matter. The largest offset stays well before midnight.
		checkCalendar.add(Calendar.MINUTE, randomMinutes);
		
		updateCheckIntervalConfig.setHours(false);
		updateCheckIntervalConfig.setHour(checkCalendar.get(Calendar.HOUR_OF_DAY), true);
		updateCheckIntervalConfig.runMinute=checkCalendar.get(Calendar.MINUTE);
		
		//updateReCheckIntervalConfig starts at a random time between 12pm and 2pm
		//every day
		updateReCheckIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Day, 1, true);
		updateReCheckIntervalConfig.setDays(true); // run every day
		updateReCheckIntervalConfig.setHours(false); // don't choose specific hours
		updateReCheckIntervalConfig.setHour(12, true); // run at 12pm
		updateReCheckIntervalConfig.runMinute=0;
		
		
		// nextInt(10, 120) yields 10 to 119 minutes after 12:00, so the result falls between 12:10
		// and 13:59; for example, 45 gives 12:45.
		int recheckMinutes = ThreadLocalRandom.current().nextInt(10, 120);
		Calendar recheckCalendar=Calendar.getInstance();
		recheckCalendar.set(Calendar.HOUR_OF_DAY, 12);
		recheckCalendar.set(Calendar.MINUTE, 0);
		recheckCalendar.add(Calendar.MINUTE, recheckMinutes);
		
		updateReCheckIntervalConfig.setHours(false);
		updateReCheckIntervalConfig.setHour(recheckCalendar.get(Calendar.HOUR_OF_DAY), true);
		updateReCheckIntervalConfig.runMinute=recheckCalendar.get(Calendar.MINUTE);
		
		
	}

	/**
	 * <p>
	 * Getter for the field <code>agentId</code>.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	@XmlElement
	public synchronized String getAgentId() {
		return agentId;
	}

	/**
	 * <p>
	 * Setter for the field <code>agentId</code>.
	 * </p>
	 *
	 * @param agentId a {@link java.lang.String} object.
	 */
	public synchronized void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	/**
	 * <p>
	 * Getter for the field <code>embeddedDbPath</code>.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	@XmlTransient
	public synchronized String getEmbeddedDbPath() {
		// Like every path getter here, this appends the stored value to getBaseDataPath and makes
		// it absolute. A relative base is resolved against the working directory; for example,
		// base "data" with an empty agent suffix and "/db" gives the working directory plus
		// "/data/db".
		File f = new File(getBaseDataPath() + embeddedDbPath);

		return f.getAbsolutePath().toString();
	}

	/**
	 * <p>
	 * Setter for the field <code>embeddedDbPath</code>.
	 * </p>
	 *
	 * @param embeddedDbPath a {@link java.lang.String} object.
	 */
	public synchronized void setEmbeddedDbPath(String embeddedDbPath) {
		this.embeddedDbPath = embeddedDbPath;
	}

	/**
	 * <p>
	 * Getter for the field <code>tempPath</code>.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	@XmlTransient
	public synchronized String getTempPath() {
		File f = new File(getBaseDataPath() + tempPath);

		return f.getAbsolutePath().toString();
	}

	/**
	 * <p>
	 * Setter for the field <code>tempPath</code>.
	 * </p>
	 *
	 * @param tempPath a {@link java.lang.String} object.
	 */
	public synchronized void setTempPath(String tempPath) {
		this.tempPath = tempPath;
	}

	/**
	 * <p>
	 * Getter for the field <code>backupPath</code>.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	@XmlTransient
	public synchronized String getBackupPath() {
		File f = new File(getBaseDataPath() + backupPath);

		return f.getAbsolutePath().toString();
	}

	/**
	 * <p>
	 * Setter for the field <code>backupPath</code>.
	 * </p>
	 *
	 * @param backupPath a {@link java.lang.String} object.
	 */
	public synchronized void setBackupPath(String backupPath) {
		this.backupPath = backupPath;
	}

	/**
	 * <p>
	 * Getter for the field <code>deviceiconsPath</code>.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	@XmlTransient
	public synchronized String getDeviceIconsPath() {
		File f = new File(getBaseDataPath() + deviceiconsPath);

		return f.getAbsolutePath().toString();
	}

	/**
	 * <p>
	 * Setter for the field <code>deviceiconsPath</code>.
	 * </p>
	 *
	 * @param deviceiconsPath a {@link java.lang.String} object.
	 */
	public synchronized void setDeviceIconsPath(String deviceiconsPath) {
		this.deviceiconsPath = deviceiconsPath;
	}

	/**
	 * <p>
	 * getGuiCachePath.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	@XmlTransient
	public String getGuiCachePath() {
		File f = new File(getBaseDataPath() + guicachePath);

		return f.getAbsolutePath().toString();
	}

	/**
	 * <p>
	 * setGuiCachePath.
	 * </p>
	 *
	 * @param guicachePath a {@link java.lang.String} object.
	 */
	public void setGuiCachePath(String guicachePath) {
		this.guicachePath = guicachePath;
	}

	/**
	 * <p>
	 * Getter for the field <code>logLevel</code>.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public synchronized String getLogLevel() {
		return logLevel;
	}

	/**
	 * <p>
	 * Setter for the field <code>logLevel</code>.
	 * </p>
	 *
	 * @param logLevel a {@link java.lang.String} object.
	 */
	public synchronized void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	/**
	 * <p>
	 * Setter for the field <code>logLevelSync</code>.
	 * </p>
	 *
	 * @param logLevelSync a {@link java.lang.String} object.
	 */
	public synchronized void setLogLevelSync(String logLevelSync) {
		this.logLevelSync = logLevelSync;
	}

	/**
	 * <p>
	 * Getter for the field <code>logLevelSync</code>.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public synchronized String getLogLevelSync() {
		return logLevelSync;
	}

	/**
	 * <p>
	 * Setter for the field <code>logLevelPerformance</code>.
	 * </p>
	 *
	 * @param logLevelPerformance a {@link java.lang.String} object.
	 */
	public synchronized void setLogLevelPerformance(String logLevelPerformance) {
		this.logLevelPerformance = logLevelPerformance;
	}

	/**
	 * <p>
	 * Getter for the field <code>logLevelPerformance</code>.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public synchronized String getLogLevelPerformance() {
		return logLevelPerformance;
	}

	/**
	 * <p>
	 * Getter for the field <code>logLevelSNMP</code>.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public synchronized String getLogLevelSNMP() {
		return logLevelSNMP;
	}

	/**
	 * <p>
	 * Setter for the field <code>logLevelSNMP</code>.
	 * </p>
	 *
	 * @param logLevelSNMP a {@link java.lang.String} object.
	 */
	public synchronized void setLogLevelSNMP(String logLevelSNMP) {
		this.logLevelSNMP = logLevelSNMP;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized int getMaxLogfileSize() {
		return maxLogfileSize;
	}

	/**
	 * <p>
	 * Setter for the field <code>maxLogfileSize</code>.
	 * </p>
	 *
	 * @param maxLogfileSize a int.
	 */
	public synchronized void setMaxLogfileSize(int maxLogfileSize) {
		this.maxLogfileSize = maxLogfileSize;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized int getMaxLogfiles() {
		return maxLogfiles;
	}

	/**
	 * <p>
	 * Setter for the field <code>maxLogfiles</code>.
	 * </p>
	 *
	 * @param maxLogfiles a int.
	 */
	public synchronized void setMaxLogfiles(int maxLogfiles) {
		this.maxLogfiles = maxLogfiles;
	}

	// Path to log files
	/** {@inheritDoc} */
	@Override
	@XmlTransient
	public synchronized String getLogFilesPath() {
		File f = new File(getBaseDataPath() + logFilesPath);

		return f.getAbsolutePath().toString();
	}

	/**
	 * <p>
	 * Setter for the field <code>logFilesPath</code>.
	 * </p>
	 *
	 * @param logFilesPath a {@link java.lang.String} object.
	 */
	public synchronized void setLogFilesPath(String logFilesPath) {
		this.logFilesPath = logFilesPath;
	}

	// Path to auth log files
		/**
		 * <p>
		 * Getter for the field <code>authLogFilesPath</code>.
		 * </p>
		 *
		 * @return a {@link java.lang.String} object.
		 */
		@XmlTransient
		public synchronized String getAuthLogFilesPath() {
			File f = new File(getBaseDataPath() + authLogFilesPath);

			return f.getAbsolutePath().toString();
		}

		/**
		 * <p>
		 * Setter for the field <code>authLogFilesPath</code>.
		 * </p>
		 *
		 * @param authLogFilesPath a {@link java.lang.String} object.
		 */
		public synchronized void setAuthLogFilesPath(String authLogFilesPath) {
			this.authLogFilesPath = authLogFilesPath;
		}
	
	/**
	 * <p>
	 * Getter for the field <code>configPath</code>.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	@XmlTransient
	public synchronized String getConfigPath() {
		File f = new File(getBaseDataPath() + configPath);

		return f.getAbsolutePath().toString();
	}

	/**
	 * <p>
	 * Setter for the field <code>configPath</code>.
	 * </p>
	 *
	 * @param configPath a {@link java.lang.String} object.
	 */
	public synchronized void setConfigPath(String configPath) {
		this.configPath = configPath;
	}

	/**
	 * <p>
	 * Getter for the field <code>certPath</code>.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	@XmlTransient
	public synchronized String getCertPath() {
		File f = new File(getBaseDataPath() + certPath);

		return f.getAbsolutePath().toString();
	}

	/**
	 * <p>
	 * Setter for the field <code>certPath</code>.
	 * </p>
	 *
	 * @param certPath a {@link java.lang.String} object.
	 */
	public synchronized void setCertPath(String certPath) {
		this.certPath = certPath;
	}

	/**
	 * <p>
	 * Getter for the field <code>logLevelScheduler</code>.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public synchronized String getLogLevelScheduler() {
		return logLevelScheduler;
	}

	/**
	 * <p>
	 * Setter for the field <code>logLevelScheduler</code>.
	 * </p>
	 *
	 * @param logLevelScheduler a {@link java.lang.String} object.
	 */
	public synchronized void setLogLevelScheduler(String logLevelScheduler) {
		this.logLevelScheduler = logLevelScheduler;
	}

	/**
	 * <p>
	 * Getter for the field <code>ddlPath</code>.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	@XmlTransient
	public synchronized String getDdlPath() {
		File f = new File(getBaseDataPath() + ddlPath);

		return f.getAbsolutePath().toString();
	}

	/**
	 * <p>
	 * Setter for the field <code>ddlPath</code>.
	 * </p>
	 *
	 * @param ddlPath a {@link java.lang.String} object.
	 */
	public synchronized void setDdlPath(String ddlPath) {
		this.ddlPath = ddlPath;
	}

	/**
	 * <p>
	 * Getter for the field <code>templatePath</code>.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	@XmlTransient
	public synchronized String getTemplatePath() {
		File f = new File(getBaseDataPath() + templatePath);

		return f.getAbsolutePath().toString();
	}

	/**
	 * Getter for the field <code>customTplPath</code>.
	 *
	 * @return a {@link java.lang.String} object.
	 */
	@XmlTransient
	public synchronized String getCustomTplPath() {
		File f = new File(getBaseDataPath() + customTplPath);

		return f.getAbsolutePath().toString();
	}
	
	/**
	 * <p>
	 * Setter for the field <code>mibWalkPath</code>.
	 * </p>
	 *
	 * @param mibWalkPath a {@link java.lang.String} object.
	 */
	public synchronized void setMibWalkPath(String mibWalkPath) {
		this.mibWalkPath = mibWalkPath;
	}

	/**
	 * <p>
	 * getMibWalkPath.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	@XmlTransient
	public synchronized String getMibWalkPath() {
		File f = new File(getBaseDataPath() + mibWalkPath);

		return f.getAbsolutePath().toString();
	}

	/**
	 * <p>
	 * Setter for the field <code>templatePath</code>.
	 * </p>
	 *
	 * @param templatePath a {@link java.lang.String} object.
	 */
	public synchronized void setTemplatePath(String templatePath) {
		this.templatePath = templatePath;
	}
	
	/**
	 * <p>
	 * Getter for the field <code>pelsaVelDataPath</code>.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	@XmlTransient
	public String getPelsaVelDataPath() {
//		Special case for export of site as this field has to stored.
		if (inSerialize) {
			// While the configuration is being serialized, the raw field is returned even when it
			// is null. The derived default is therefore not written out, and it is derived again
			// from the base path of whichever site loads the data.
			return pelsaVelDataPath;
		}
		
		// A null field means the default: the base path plus "/thinagents", which follows agentId
		// and baseDataPath. A value that has been set is returned as given and is not placed under
		// the base path.
		if (pelsaVelDataPath==null) {
			
				File f = new File(getBaseDataPath() + "/thinagents");
	
				return f.getAbsolutePath().toString();
			
		} else {
			return pelsaVelDataPath;
		}
	}

	/**
	 * <p>
	 * Setter for the field <code>pelsaVelDataPath</code>.
	 * </p>
	 *
	 * @param pelsaVelDataPath a {@link java.lang.String} object.
	 */
	public void setPelsaVelDataPath(String pelsaVelDataPath) {
		this.pelsaVelDataPath = pelsaVelDataPath;
	}
	
	/**
	 * <p>
	 * Getter for the field <code>offlineCounterDataPath</code>.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	@XmlTransient
	public String getOfflineCounterDataPath() {
//		Special case for export of site as this field has to stored.
		if (inSerialize) {
			// As with the thin agent path, a null field stays null while serializing, so the
			// derived default is never exported.
			return offlineCounterDataPath;
		}
		
		// A null field means the base path plus "/offlinesounters". A value that has been set is
		// returned as given.
		if (offlineCounterDataPath==null) {
			
			File f = new File(getBaseDataPath() + "/offlinesounters");

			return f.getAbsolutePath().toString();
		
		} else {
			return offlineCounterDataPath;
		}
	}

	/**
	 * <p>
	 * Setter for the field <code>offlineCounterDataPath</code>.
	 * </p>
	 *
	 * @param offlineCounterDataPath a {@link java.lang.String} object.
	 */
	public void setOfflineCounterDataPath(String offlineCounterDataPath) {
		this.offlineCounterDataPath = offlineCounterDataPath;
	}
	
	/**
	 * <p>
	 * getAgentPath.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	@XmlTransient
	private synchronized String getAgentPath() {
		// Returns the per-agent suffix that getBaseDataPath appends. When an AgentManager exists
		// and this is not a server site, the suffix is always empty, so every agent shares one
		// tree. On a server site the suffix is "/" plus agentId, or "/invalidAgent" when no
		// agentId is set, so data of an unnamed agent does not land in the shared root. With no
		// AgentManager instance, agentId alone decides: "/" plus agentId, or empty.
		if (AgentManager.getInstance() != null) {
			if (!AgentManager.getInstance().isServerSite()) {
				return "";
			} else {
				if (!StringUtils.isNullOrEmpty(agentId)) {
					return "/" + agentId;
				} else {
					if (AgentManager.getInstance().isServerSite()) {
						return "/invalidAgent";
				} else {
						return "";
					}
				}
			}
		} else {
			if (!StringUtils.isNullOrEmpty(agentId)) {
				return "/" + agentId;
			} else {
				return "";
			}
		}
	}

	// Agent
	/**
	 * <p>
	 * Getter for the field <code>publicMibFilePath</code>.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	@XmlTransient
	public synchronized String getPublicMibFilePath() {
		// This path is not under the base data path. "./" plus "/mibs" becomes "./mibs", because
		// java.io.File collapses the doubled separator. getPath keeps it relative to the working
		// directory.
		File f = new File("./" + publicMibFilePath);

		return f.getPath().toString();
	}

	/**
	 * <p>
	 * Setter for the field <code>publicMibFilePath</code>.
	 * </p>
	 *
	 * @param publicMibFilePath a {@link java.lang.String} object.
	 */
	public synchronized void setPublicMibFilePath(String publicMibFilePath) {
		this.publicMibFilePath = publicMibFilePath;
	}

	// Directory for the device definitions
	/**
	 * <p>
	 * Getter for the field <code>deviceDefinitionPath</code>.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	@XmlTransient
	public synchronized String getDeviceDefinitionPath() {
		// This resolves only while the field still holds the default "/devicedefs". The absolute
		// result overwrites the field, so later calls, a later setBaseDataPath or a change of the
		// dev GUI flag no longer affect it. Unlike the other paths it uses the raw baseDataPath
		// without the agent suffix, so all agents share one device definition directory.
		if (deviceDefinitionPath.equals("/devicedefs")) {
			if (RuntimeUtils.getInstance().useDevGUI) {
				// Paths.get("") is the working directory. From "/w/a/b" this gives
				// "/w/a/b/../../agent/service/devicedefs". getAbsolutePath keeps the ".." segments
				// as they are.
				File f = new File(Paths.get("").toAbsolutePath().toString() + "/../../agent/service" + deviceDefinitionPath);
				deviceDefinitionPath = f.getAbsolutePath().toString();
			} else {
				//Install dir
				File f = new File(baseDataPath + deviceDefinitionPath);
				deviceDefinitionPath = f.getAbsolutePath().toString();
			}
		}
		
		return deviceDefinitionPath;
	}

	/**
	 * <p>
	 * Setter for the field <code>deviceDefinitionPath</code>.
	 * </p>
	 *
	 * @param deviceDefinitionPath a {@link java.lang.String} object.
	 */
	public void setDeviceDefinitionPath(String deviceDefinitionPath) {
		this.deviceDefinitionPath = deviceDefinitionPath;
	}

	// Path to cache context data
	/**
	 * <p>
	 * Getter for the field <code>ctxCachePath</code>.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	@XmlTransient
	public synchronized String getCtxCachePath() {
		File f = new File(getBaseDataPath() + ctxCachePath);
		return f.getAbsolutePath().toString();
	}

	/**
	 * <p>
	 * Setter for the field <code>ctxCachePath</code>.
	 * </p>
	 *
	 * @param ctxCachePath a {@link java.lang.String} object.
	 */
	public void setCtxCachePath(String ctxCachePath) {
		this.ctxCachePath = ctxCachePath;
	}

	// This @XmlTransient applies to getDeviceListsPath below; the comments in between do not
	// detach it from that method.
	@XmlTransient
	// Directory for the device lists
	/**
	 * <p>
	 * Getter for the field <code>deviceListsPath</code>.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public synchronized String getDeviceListsPath() {
		File f = new File(getBaseDataPath() + deviceListsPath);
		return f.getAbsolutePath().toString();
	}

	/**
	 * <p>
	 * Setter for the field <code>deviceListsPath</code>.
	 * </p>
	 *
	 * @param deviceListsPath a {@link java.lang.String} object.
	 */
	public synchronized void setDeviceListsPath(String deviceListsPath) {
		this.deviceListsPath = deviceListsPath;
	}

	/**
	 * <p>
	 * Getter for the field <code>attachmentPath</code>.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public synchronized String getAttachmentPath() {
		// Derived from the notification path rather than the base path. With base "/opt/data" and
		// notificationPath "/notifications" this is "/opt/data/notifications/attachments". It has
		// no setter and so no setting of its own.
		return getNotificationPath() + "/attachments";
	}

	/**
	 * <p>
	 * Getter for the field <code>notificationPath</code>.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	@XmlTransient
	public synchronized String getNotificationPath() {
		File f = new File(getBaseDataPath() + notificationPath);
		return f.getAbsolutePath().toString();
	}

	/**
	 * <p>
	 * Setter for the field <code>notificationPath</code>.
	 * </p>
	 *
	 * @param notificationPath a {@link java.lang.String} object.
	 */
	public synchronized void setNotificationPath(String notificationPath) {
		this.notificationPath = notificationPath;
	}

	/**
	 * Get path for ticket data
	 *
	 * @return a {@link java.lang.String} object.
	 */
	@XmlTransient
	public synchronized String getTicketPath() {
		// The ticket default "/notifications/tickets" lies inside the notification default, but it
		// is stored separately, so changing notificationPath does not move tickets.
		File f = new File(getBaseDataPath() + ticketPath);
		return f.getAbsolutePath().toString();
	}

	/**
	 * set path for ticket data
	 *
	 * @param ticketPath a {@link java.lang.String} object.
	 */
	public synchronized void setTicketPath(String ticketPath) {
		this.ticketPath = ticketPath;
	}

	/**
	 * <p>
	 * Getter for the field <code>alertSetsPath</code>.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	@XmlTransient
	public synchronized String getAlertSetsPath() {
		File f = new File(getBaseDataPath() + alertSetsPath);

		return f.getAbsolutePath().toString();
	}

	/**
	 * <p>
	 * Setter for the field <code>alertSetsPath</code>.
	 * </p>
	 *
	 * @param alertSetsPath a {@link java.lang.String} object.
	 */
	public synchronized void setAlertSetsPath(String alertSetsPath) {
		this.alertSetsPath = alertSetsPath;
	}

	// This @XmlTransient applies to getTrackdataPath below, despite the comments in between.
	@XmlTransient
	// Path to track data
	/**
	 * <p>
	 * Getter for the field <code>trackdataPath</code>.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public synchronized String getTrackdataPath() {
		File f = new File(getBaseDataPath() + trackdataPath);

		return f.getAbsolutePath().toString();
	}

	/**
	 * <p>
	 * Setter for the field <code>trackdataPath</code>.
	 * </p>
	 *
	 * @param trackdataPath a {@link java.lang.String} object.
	 */
	public synchronized void setTrackdataPath(String trackdataPath) {
		this.trackdataPath = trackdataPath;
	}

	/**
	 * <p>
	 * Getter for the field <code>alertFilterPath</code>.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	@XmlTransient
	public synchronized String getAlertFilterPath() {
		File f = new File(getBaseDataPath() + alertFilterPath);

		return f.getAbsolutePath().toString();
	}

	/**
	 * <p>
	 * Setter for the field <code>alertFilterPath</code>.
	 * </p>
	 *
	 * @param alertFilterPath a {@link java.lang.String} object.
	 */
	public synchronized void setAlertFilterPath(String alertFilterPath) {
		this.alertFilterPath = alertFilterPath;
	}

	// should we serialize the device status in a structured manner?
	/**
	 * <p>
	 * isWriteDeviceStatus.
	 * </p>
	 *
	 * @return a boolean.
	 */
	public synchronized boolean isWriteDeviceStatus() {
		return writeDeviceStatus;
	}

	/**
	 * <p>
	 * Setter for the field <code>writeDeviceStatus</code>.
	 * </p>
	 *
	 * @param writeDeviceStatus a boolean.
	 */
	public synchronized void setWriteDeviceStatus(boolean writeDeviceStatus) {
		this.writeDeviceStatus = writeDeviceStatus;
	}

	/**
	 * <p>
	 * Getter for the field <code>deviceStatusPath</code>.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public synchronized String getDeviceStatusPath() {
		// Same rule as the thin agent path: null means the base path plus "/status", while a
		// configured value is returned verbatim.
		if (deviceStatusPath == null) {
			File f = new File(getBaseDataPath() + "/status");
			return f.getAbsolutePath().toString();
		} else {
			return deviceStatusPath;
		}
	}

	/**
	 * <p>
	 * Setter for the field <code>deviceStatusPath</code>.
	 * </p>
	 *
	 * @param deviceStatusPath a {@link java.lang.String} object.
	 */
	public synchronized void setDeviceStatusPath(String deviceStatusPath) {
		this.deviceStatusPath=deviceStatusPath;
	}

	/**
	 * <p>
	 * Getter for the field <code>baseDataPath</code>.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	@XmlTransient
	public synchronized String getBaseDataPath() {
		// Every path getter built on this lands under the agent subdirectory. For example,
		// baseDataPath "/opt/data" on a server site with agentId "a1" gives "/opt/data/a1", and
		// getLogFilesPath then gives "/opt/data/a1/log". Changing agentId or calling
		// setBaseDataPath moves all of these paths at once. The exception is a device definition
		// path that has already been resolved.
		return baseDataPath + getAgentPath();
	}

	/**
	 * <p>
	 * Setter for the field <code>baseDataPath</code>.
	 * </p>
	 *
	 * @param baseDataPath a {@link java.lang.String} object.
	 */
	public synchronized void setBaseDataPath(String baseDataPath) {
		this.baseDataPath = baseDataPath;
	}

	/** {@inheritDoc} */
	public synchronized int getHistoryDays() {
		return historyDays;
	}

	/**
	 * <p>
	 * Setter for the field <code>historyDays</code>.
	 * </p>
	 *
	 * @param historyDays a int.
	 */
	public synchronized void setHistoryDays(int historyDays) {
		this.historyDays = historyDays;
	}

	/**
	 * <p>
	 * Getter for the field <code>garbageCollectorIntervalConfig</code>.
	 * </p>
	 *
	 * @return a {@link components.common.scheduler.TaskIntervalConfig} object.
	 */
	@XmlTransient
	public synchronized TaskIntervalConfig getGarbageCollectorIntervalConfig() {
		return garbageCollectorIntervalConfig;
	}

	/**
	 * <p>
	 * Setter for the field <code>garbageCollectorIntervalConfig</code>.
	 * </p>
	 *
	 * @param garbageCollectorIntervalConfig a
	 *            {@link components.common.scheduler.TaskIntervalConfig} object.
	 */
	public synchronized void setGarbageCollectorIntervalConfig(TaskIntervalConfig garbageCollectorIntervalConfig) {
		this.garbageCollectorIntervalConfig = garbageCollectorIntervalConfig;
	}
	
	/**
	 * <p>
	 * getUpdateCheckIntervalConfig.
	 * </p>
	 *
	 * @return a {@link components.common.scheduler.TaskIntervalConfig} object.
	 */
	@XmlTransient
	public synchronized TaskIntervalConfig getUpdateCheckIntervalConfig() {
		return updateCheckIntervalConfig;
	}
	
	/**
	 * <p>
	 * getUpdateReCheckIntervalConfig.
	 * </p>
	 *
	 * @return a {@link components.common.scheduler.TaskIntervalConfig} object.
	 */
	@XmlTransient
	public synchronized TaskIntervalConfig getUpdateReCheckIntervalConfig() {
		return updateReCheckIntervalConfig;
	}

	/**
	 * <p>
	 * Setter for the field <code>updateCheckIntervalConfig</code>.
	 * </p>
	 *
	 * @param updateCheckIntervalConfig a
	 *            {@link components.common.scheduler.TaskIntervalConfig} object.
	 */
	public synchronized void setUpdateCheckIntervalConfig(TaskIntervalConfig updateCheckIntervalConfig) {
		this.updateCheckIntervalConfig = updateCheckIntervalConfig;
	}

	/**
	 * <p>
	 * Getter for the field <code>maxLoadingThreads</code>.
	 * </p>
	 *
	 * @return a int.
	 */
	public synchronized int getMaxLoadingThreads() {
		return maxLoadingThreads;
	}

	/**
	 * <p>
	 * Setter for the field <code>maxLoadingThreads</code>.
	 * </p>
	 *
	 * @param maxLoadingThreads a int.
	 */
	public synchronized void setMaxLoadingThreads(int maxLoadingThreads) {
		this.maxLoadingThreads = maxLoadingThreads;
	}

	/** {@inheritDoc} */
	public synchronized int getFetchedDataSaveMode() {
		return fetchedDataSaveMode;
	}

	/**
	 * <p>
	 * Setter for the field <code>fetchedDataSaveMode</code>.
	 * </p>
	 *
	 * @param fetchedDataSaveMode a int.
	 */
	public synchronized void setFetchedDataSaveMode(int fetchedDataSaveMode) {
		this.fetchedDataSaveMode = fetchedDataSaveMode;
	}

	/**
	 * <p>
	 * buildChangesList.
	 * </p>
	 *
	 * @param origConfig a {@link components.core.configuration.SystemConfig} object.
	 * @param userId a {@link java.lang.String} object.
	 * @return a {@link components.common.objectchanges.ObjectChangesList} object.
	 * @throws java.lang.NoSuchFieldException if any.
	 * @throws java.lang.SecurityException if any.
	 * @throws java.lang.IllegalAccessException if any.
	 */
	public ObjectChangesList buildChangesList(SystemConfig origConfig, String userId)
			throws NoSuchFieldException, SecurityException, IllegalAccessException {
		return ObjectChangesList.buildChangesList(null, origConfig, this, userId);
	}

	/**
	 * <p>
	 * syncPropertyChanges.
	 * </p>
	 *
	 * @param origConfig a {@link components.core.configuration.SystemConfig} object.
	 * @param origChangeList a {@link components.common.objectchanges.ObjectChangesList} object.
	 * @param changedChangeList a {@link components.common.objectchanges.ObjectChangesList} object.
	 * @return a {@link components.core.configuration.SystemConfig} object.
	 * @throws java.lang.IllegalArgumentException if any.
	 * @throws java.lang.IllegalAccessException if any.
	 * @throws java.lang.NoSuchFieldException if any.
	 * @throws java.lang.InterruptedException if any.
	 */
	public SystemConfig syncPropertyChanges(SystemConfig origConfig, ObjectChangesList origChangeList,
			ObjectChangesList changedChangeList)
			throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {
		// This instance is passed as the changed side, so the sync acts on it, and the same object
		// is returned, not a copy.
		ObjectChangesList.syncPropertyChanges(origConfig, origChangeList.getMaxChanges(null, "SystemConfig"), this,
				changedChangeList.getMaxChanges(null, "SystemConfig"));

		return this;
	}

	/**
	 * <p>
	 * Getter for the field <code>threadedDeviceLoad</code>.
	 * </p>
	 *
	 * @return a boolean.
	 */
	public synchronized boolean isThreadedDeviceLoad() {
		return threadedDeviceLoad;
	}

	/**
	 * <p>
	 * Setter for the field <code>threadedDeviceLoad</code>.
	 * </p>
	 *
	 * @param threadedDeviceLoad a boolean.
	 */
	public synchronized void setThreadedDeviceLoad(boolean threadedDeviceLoad) {
		this.threadedDeviceLoad = threadedDeviceLoad;
	}

	/**
	 * <p>
	 * isSkipEcho.
	 * </p>
	 *
	 * @return a boolean.
	 */
	public synchronized boolean isSkipEcho() {
		return skipEcho;
	}

	/**
	 * <p>
	 * Setter for the field <code>skipEcho</code>.
	 * </p>
	 *
	 * @param skipEcho a boolean.
	 */
	public synchronized void setSkipEcho(boolean skipEcho) {
		this.skipEcho = skipEcho;
	}

	/**
	 * <p>
	 * Getter for the field <code>maxLevelHistoryDeep</code>.
	 * </p>
	 *
	 * @return a int.
	 */
	public synchronized int getMaxLevelHistoryDeep() {
		return maxLevelHistoryDeep;
	}

	/**
	 * <p>
	 * Setter for the field <code>maxLevelHistoryDeep</code>.
	 * </p>
	 *
	 * @param maxLevelHistoryDeep a int.
	 */
	public synchronized void setMaxLevelHistoryDeep(int maxLevelHistoryDeep) {
		this.maxLevelHistoryDeep = maxLevelHistoryDeep;
	}

	/**
	 * <p>
	 * isDisableHistoryDaysSync.
	 * </p>
	 *
	 * @return a boolean.
	 */
	public synchronized boolean isDisableHistoryDaysSync() {
		return disableHistoryDaysSync;
	}

	/**
	 * <p>
	 * Setter for the field <code>disableHistoryDaysSync</code>.
	 * </p>
	 *
	 * @param disableHistoryDaysSync a boolean.
	 */
	public synchronized void setDisableHistoryDaysSync(boolean disableHistoryDaysSync) {
		this.disableHistoryDaysSync = disableHistoryDaysSync;
	}

	/**
	 * <p>
	 * initDirectories.
	 * </p>
	 *
	 * @return a boolean.
	 */
	public boolean initDirectories() {
		// Each createDirectory call runs even after an earlier one failed, because &= does not
		// short-circuit. The result is false if any call failed. Parents come before their
		// children: notifications before tickets and attachments, guicache before deviceicons,
		// custom templates before their subfolders.
		boolean result = true;

		result &= PathUtils.createDirectory(getConfigPath());
		result &= PathUtils.createDirectory(getCertPath());
		result &= PathUtils.createDirectory(getDeviceDefinitionPath());
		result &= PathUtils.createDirectory(getCtxCachePath());
		
		result &= PathUtils.createDirectory(getLogFilesPath());
		// The auth log directory is created here only if auth logging is enabled at the time of
		// the call.
		if (isEnableAuthLog()) {
			result &= PathUtils.createDirectory(getAuthLogFilesPath());
		}
		
		result &= PathUtils.createDirectory(getDdlPath());
		result &= PathUtils.createDirectory(getDeviceListsPath());
		// This directory is relative to the working directory and shared by all agents, not placed
		// under the base data path.
		result &= PathUtils.createDirectory(getPublicMibFilePath());
		result &= PathUtils.createDirectory(getTemplatePath());
		result &= PathUtils.createDirectory(getMibWalkPath());
		result &= PathUtils.createDirectory(getTempPath());
		result &= PathUtils.createDirectory(getNotificationPath());
		result &= PathUtils.createDirectory(getTicketPath());
		result &= PathUtils.createDirectory(getAttachmentPath());
		result &= PathUtils.createDirectory(getAlertSetsPath());
		result &= PathUtils.createDirectory(getAlertFilterPath());
		result &= PathUtils.createDirectory(getBackupPath());
		result &= PathUtils.createDirectory(getTrackdataPath());
		result &= PathUtils.createDirectory(getCustomTplPath());
		result &= PathUtils.createDirectory(getGuiCachePath());
		result &= PathUtils.createDirectory(getDeviceIconsPath());
		result &= PathUtils.createDirectory(getPelsaVelDataPath());
		
		result &= PathUtils.createDirectory(getCustomTplPath() + "/csvFiles");
		result &= PathUtils.createDirectory(getCustomTplPath() + "/tableLines");
		result &= PathUtils.createDirectory(getCustomTplPath() + "/bodyTables");
		result &= PathUtils.createDirectory(getCustomTplPath() + "/xlsLabels");
		result &= PathUtils.createDirectory(getCustomTplPath() + "/xmlFiles");
		result &= PathUtils.createDirectory(getCustomTplPath() + "/import");
		    
		
		

		// Reads the field directly; the status directory is created only while status writing is
		// on.
		if (writeDeviceStatus) {
			result &= PathUtils.createDirectory(getDeviceStatusPath());
		}
		
		return result;
	}

	/**
	 * <p>Getter for the field <code>brandingPath</code>.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	@XmlTransient
	public String getBrandingPath() {
		File f = new File(getBaseDataPath() + brandingPath);

		return f.getAbsolutePath().toString();
	}
	
	/** {@inheritDoc} */
	public String getLogLevelInterface() {
		return null;
	}

	/** {@inheritDoc} */
	public void setLogLevelInterface(String logLevelInterface) {

	}

	public synchronized int getMaxSyncLogfileSize() {
		return maxSyncLogfileSize;
	}

	public synchronized void setMaxSyncLogfileSize(int maxSyncLogfileSize) {
		this.maxSyncLogfileSize = maxSyncLogfileSize;
	}

	public synchronized int getMaxSyncLogfiles() {
		return maxSyncLogfiles;
	}

	public synchronized void setMaxSyncLogfiles(int maxSyncLogfiles) {
		this.maxSyncLogfiles = maxSyncLogfiles;
	}

	public synchronized boolean isEnableAuthLog() {
		return enableAuthLog;
	}

	public synchronized void setEnableAuthLog(boolean enableAuthLog) {
		this.enableAuthLog = enableAuthLog;
	}

	public synchronized boolean isEnableSyslogTarget() {
		return enableSyslogTarget;
	}

	public synchronized void setEnableSyslogTarget(boolean enableSyslogTarget) {
		this.enableSyslogTarget = enableSyslogTarget;
	}

	public synchronized String getSyslogServer() {
		return syslogServer;
	}

	public synchronized void setSyslogServer(String syslogServer) {
		this.syslogServer = syslogServer;
	}

	public synchronized int getSyslogServerPort() {
		return syslogServerPort;
	}

	public synchronized void setSyslogServerPort(int syslogServerPort) {
		this.syslogServerPort = syslogServerPort;
	}

	public synchronized String getSyslogMessageHost() {
		return syslogMessageHost;
	}

	public synchronized void setSyslogMessageHost(String syslogMessageHost) {
		this.syslogMessageHost = syslogMessageHost;
	}

	public synchronized String getSyslogFacility() {
		return syslogFacility;
	}

	public synchronized void setSyslogFacility(String syslogFacility) {
		this.syslogFacility = syslogFacility;
	}

	public synchronized String getSyslogMailFacility() {
		return syslogMailFacility;
	}

	public synchronized void setSyslogMailFacility(String syslogMailFacility) {
		this.syslogMailFacility = syslogMailFacility;
	}

	public synchronized String getSyslogMessageFormat() {
		return syslogMessageFormat;
	}

	public synchronized void setSyslogMessageFormat(String syslogMessageFormat) {
		this.syslogMessageFormat = syslogMessageFormat;
	}

	@XmlTransient
	public String getSystemId() {
  		return systemId;
    }

    public void setSystemId(String systemId) {
	    // The stored id is "Agent:" plus the argument, so a null argument becomes "Agent:null".
	    // Passing a value read from getSystemId back in gives "Agent:Agent:...".
	    this.systemId = "Agent:" + systemId;
    }

	@XmlTransient
	public String getInstallerPath() {
		// Uses the raw baseDataPath without the agent suffix, so all agents share one installer
		// directory.
		File f = new File(baseDataPath + "/installer");

		return f.getAbsolutePath().toString();
	}
	
	public String getDeviceWebProtocol() {
		return deviceWebProtocol;
	}

	public void setDeviceWebProtocol(String deviceWebProtocol) {
		this.deviceWebProtocol = deviceWebProtocol;
	}

	public String getDeviceWebAddress() {
		return deviceWebAddress;
	}

	public void setDeviceWebAddress(String deviceWebAddress) {
		this.deviceWebAddress = deviceWebAddress;
	}

    public void encodePasswords() {
    }

    public void decodePasswords(String path) {
    }
}
