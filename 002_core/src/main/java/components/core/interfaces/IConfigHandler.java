package components.core.interfaces;

import components.common.configuration.DatabaseConfig;
import components.common.tplRenderer.RenderType;
import components.core.configuration.AgentConfig;
import components.core.configuration.BackupConfig;
import components.core.configuration.EventConfig;
import components.core.configuration.MibConfig;
import components.core.configuration.NetworkConfig;
import components.core.configuration.NotificationConfig;
import components.core.configuration.PreferredBrands;
import components.core.configuration.SmtpConfig;
import components.core.configuration.SnmpConfig;
import components.core.configuration.SystemConfig;
import components.core.configuration.TasksRunned;
import components.core.configuration.TrackingConfig;
import components.core.configuration.UpdateConfig;
import components.core.netscan.ScanResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public interface IConfigHandler {

    public abstract void init() throws Exception;

    public abstract boolean isFullSyncRequested();

    public abstract void setFullSyncRequested(boolean fullSyncRequested);

    public abstract boolean isFullThinSyncRequested();

    public abstract void setFullThinSyncRequested(boolean fullThinSyncRequested);

    public abstract boolean isPushSyncRequested();

    public abstract void setPushSyncRequested(boolean pushSyncRequested);

    public abstract boolean isLogSyncRequested();

    public abstract void setLogSyncRequested(boolean syncLogNow);

    public abstract void cleanTemp();

    public abstract String getAgentId();

    public abstract void setAgentId(String agentId);

    public abstract NetworkConfig getNetworkConfig();

    public abstract boolean setNetworkConfig(NetworkConfig networkConfig, boolean generateKey) throws Exception;

    public abstract boolean setNetworkConfig(NetworkConfig networkConfig) throws Exception;

    public abstract UpdateConfig getUpdateConfig();

    public abstract void setUpdateConfig(UpdateConfig updateConfig) throws Exception;

    public abstract void setUpdateConfig(UpdateConfig updateConfig, boolean saveConfig) throws Exception;

    public abstract BackupConfig getBackupConfig();

    public abstract void setBackupConfig(BackupConfig backupConfig) throws Exception;

    public abstract void setBackupConfig(BackupConfig backupConfig, boolean saveConfig) throws Exception;

    public abstract NotificationConfig getNotificationConfig();

    public abstract void setNotificationConfig(NotificationConfig notificationConfig) throws Exception;

    public abstract void setNotificationConfig(NotificationConfig notificationConfig, boolean doSave) throws Exception;

    public abstract TrackingConfig getTrackingConfig();

    public abstract void setTrackingConfig(TrackingConfig trackingConfig) throws Exception;

    public abstract void setTrackingConfig(TrackingConfig trackingConfig, boolean saveConfig) throws Exception;

    public abstract SnmpConfig getSnmpConfig();

    public abstract SnmpConfig getSnmpConfigSafe();

    public abstract void setSnmpConfig(SnmpConfig snmpConfig) throws Exception;

    public abstract void setSnmpConfigSafe(SnmpConfig snmpConfig) throws Exception;

    public abstract void setSnmpConfig(SnmpConfig snmpConfig, boolean saveConfig) throws Exception;

    public abstract EventConfig getEventConfig();

    public abstract void setEventConfig(EventConfig eventConfig) throws Exception;

    public abstract void setEventConfig(EventConfig eventConfig, boolean saveConfig) throws Exception;

    public abstract SystemConfig getSystemConfig();

    public abstract void setSystemConfig(SystemConfig systemConfig) throws Exception;

    public abstract void setSystemConfig(SystemConfig systemConfig, boolean saveConfig) throws Exception;

    public abstract AgentConfig getAgentConfig();

    public abstract void setAgentConfig(AgentConfig agentConfig);

    public abstract DatabaseConfig getDatabaseConfig();

    public abstract void setDatabaseConfig(DatabaseConfig databaseConfig) throws Exception;

    public abstract void setDatabaseConfig(DatabaseConfig databaseConfig, boolean saveConfig) throws Exception;

    public abstract MibConfig getMibConfig();

    public abstract void setMibConfig(MibConfig mibConfig);

    public abstract TasksRunned getTasksRunned();

    public abstract void setTasksRunned(TasksRunned tasksRunned);

    public abstract PreferredBrands getPreferredBrands();

    public abstract void setPreferredBrands(PreferredBrands preferredBrands);

    public abstract void saveConfig(boolean createBackup) throws Exception;

    public abstract void loadConfig() throws Exception;

    public abstract void loadConfigNoSave() throws Exception;

    public abstract String getConfigPath();

    public abstract String createConfigExport(
            String exportPath,
            String fileName,
            boolean saveNetworkConfig,
            boolean saveUpdateConfig,
            boolean saveBackupConfig,
            boolean saveNotificationConfig,
            boolean saveTrackingConfig,
            boolean saveSnmpConfig,
            boolean saveEventConfig,
            boolean saveSystemConfig,
            boolean saveAgentConfig,
            boolean saveDatabaseConfig,
            boolean saveMibConfig,
            boolean saveTasksRunned,
            boolean savePreferredBrands,
            boolean saveSmtpConfig,
            boolean saveEmailTemplates
    ) throws Exception;

    public abstract void loadBrandingSet(String brandingPath, String brandingName) throws Exception;

    public abstract void restoreBrandingSet() throws Exception;

    public abstract void loadTemplates(String importPath, String importName) throws Exception;

    public abstract void loadExtractedTemplates(String templateDir) throws Exception;

    public abstract void exportTemplates(String exportPath, String exportName) throws Exception;

    public abstract void restoreCustomTpls() throws IOException;

    public abstract void restoreCustomTpls(String customTemplateDir) throws IOException;

    public abstract SmtpConfig getSmtpConfig();

    public abstract void setSmtpConfig(SmtpConfig smtpConfig) throws Exception;

    public abstract void setSmtpConfig(SmtpConfig smtpConfig, boolean saveConfig) throws Exception;

    public abstract String loadConfigExport(
            String importPath,
            String fileName,
            boolean loadNetworkConfig,
            boolean loadUpdateConfig,
            boolean loadBackupConfig,
            boolean loadNotificationConfig,
            boolean loadTrackingConfig,
            boolean loadSnmpConfig,
            boolean loadEventConfig,
            boolean loadSystemConfig,
            boolean loadAgentConfig,
            boolean loadDatabaseConfig,
            boolean loadMibConfig,
            boolean loadTasksRunned,
            boolean loadPreferredBrands,
            boolean loadSmtpConfig,
            boolean loadEmailTemplates,
            boolean loadBrandingSet,
            boolean loadCustomTpls
    ) throws Exception;

    public abstract String loadConfigExport(String importPath, String filename) throws Exception;

    public abstract void loadDataExport(String filepath, String tempDir) throws Exception;

    public abstract ScanResult importIpRangeList(InputStream fis, String extractPath, String csvExtractDir) throws Exception;

    public abstract void exportIpRangeList(OutputStream fos, Map<String, Object> combinedData, String renderedIni, RenderType renderType, String importPath) throws Exception;

}
