/*
 * Interface of system-wide settings: per-area log levels, log file size and count limits,
 * directory paths, syslog target settings and the system id. DatabaseConfig reads the embedded
 * database, DDL, log files and config paths from it. getSystemId, getBrandingPath,
 * getInstallerPath and the syslog getters have no matching setters here, while the other getters
 * are paired with setters.
 */
package components.common.configuration;

public interface ISystemConfig {

	
	String getSystemId();

	String getLogLevel();

	void setLogLevel(String logLevel);

	String getLogLevelSync();

	void setLogLevelSync(String logLevelSync);

	String getLogLevelScheduler();

	void setLogLevelScheduler(String logLevelScheduler);

	String getLogLevelInterface();

	void setLogLevelInterface(String logLevelInterface);

	String getLogLevelPerformance();

	void setLogLevelPerformance(String logLevelPerformance);

	int getMaxLogfileSize();

	void setMaxLogfileSize(int maxLogFileSize);

	int getMaxLogfiles();

	void setMaxLogfiles(int maxLogfiles);

	int getMaxSyncLogfileSize();

	void setMaxSyncLogfileSize(int maxSyncLogfileSize);

	int getMaxSyncLogfiles();

	void setMaxSyncLogfiles(int maxSyncLogfiles);

	/**
	 * Separate from getLogFilesPath, which DatabaseConfig copies into every store entry.
	 */
	String getAuthLogFilesPath();

	void setAuthLogFilesPath(String authLogFilesPath);
	
	String getLogFilesPath();

	void setLogFilesPath(String logFilesPath);

	String getConfigPath();

	void setConfigPath(String configPath);

	String getDeviceDefinitionPath();

	void setDeviceDefinitionPath(String deviceDefinitionPath);

	String getBackupPath();

	void setBackupPath(String backupPath);

	String getDeviceIconsPath();

	void setDeviceIconsPath(String deviceIconsPath);

	String getGuiCachePath();

	void setGuiCachePath(String guiCachePath);

	String getBrandingPath();

	String getCertPath();

	void setCertPath(String certsPath);
	
	String getDdlPath();

	void setDdlPath(String ddlPath);

	/**
	 * Given only to embedded engine entries as their path.
	 */
	String getEmbeddedDbPath();

	void setEmbeddedDbPath(String embeddedDbPath);

	String getTempPath();

	void setTempPath(String tempPath);

	boolean initDirectories();

	public boolean isEnableSyslogTarget();

	public String getSyslogServer();

	public int getSyslogServerPort();

	public String getSyslogMessageHost();

	public String getSyslogMessageFormat();

	public String getSyslogFacility();

	public String getSyslogMailFacility();

	String getInstallerPath();

}
