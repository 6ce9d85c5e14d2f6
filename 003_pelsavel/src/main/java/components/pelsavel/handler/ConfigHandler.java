/*
 * Keeps one agent's configuration objects in memory, loads and saves them as files under the
 * system config path, and applies edits with their side effects. Edits can persist a change list
 * through the store handler, reschedule scheduler jobs, start or stop host and trap services, or
 * restart the backend server. It also imports and exports config archives, branding sets, template
 * packs, full data exports and IP range lists. Call getNewInstance first, then init() to create
 * the remaining config objects, then loadConfig() or loadConfigNoSave(). saveConfig() and the
 * setters dereference those objects, so they fail if init() has not run.
 */
package components.pelsavel.handler;

import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.PlatformUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.base.utils.ZipUtils;
import components.common.backend.login.UserLogin;
import components.common.configuration.DatabaseConfig;
import components.common.objectchanges.ObjectChangesList;
import components.common.rabbitmq.AmqConfig;
import components.common.scheduler.IntervalUnitEnum;
import components.common.store.DataStoreConfig;
import components.common.templates.FieldReader;
import components.common.templates.FieldRenderer;
import components.common.tplRenderer.CSVFile;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.RenderType;
import components.common.tplRenderer.XLSFile;
import components.core.configuration.AgentConfig;
import components.core.configuration.AmqSyncConfig;
import components.core.configuration.BackupConfig;
import components.core.configuration.ConfigVersion;
import components.core.configuration.EventConfig;
import components.core.configuration.MibConfig;
import components.core.configuration.NetworkConfig;
import components.core.configuration.NotificationConfig;
import components.core.configuration.PreferredBrands;
import components.core.configuration.SmtpConfig;
import components.core.configuration.SnmpConfig;
import components.core.configuration.SnmpSetting;
import components.core.configuration.SystemConfig;
import components.core.configuration.TasksRunned;
import components.core.configuration.TrackingConfig;
import components.core.configuration.UpdateConfig;
import components.core.contacts.Client;
import components.core.device.DeviceGroup;
import components.core.device.IpRange;
import components.core.device.alerts.AlertSetFixes;
import components.core.error.AgentErrorHandler;
import components.core.interfaces.IContactHandler;
import components.core.locale.ThreadLocalizer;
import components.core.manager.LockManager;
import components.core.manager.NetworkManager;
import components.core.netscan.ScanResult;
import components.pelsavel.amq.AmqManager;
import components.pelsavel.backend.AgentBackendService;
import components.pelsavel.interfaces.IAgentHandlers;
import components.pelsavel.interfaces.IConfigHandler;
import components.pelsavel.manager.AgentManager;
import components.pelsavel.manager.ScheduleManager;
import components.pelsavel.schedulers.DeviceTracking;
import components.pelsavel.schedulers.NetscanJobs;
import components.pelsavel.schedulers.RegularyJobs;
import components.pelsavel.store.AgentStore;
import components.pelsavel.sync.PelsaVelSyncHandler;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Most accessors are synchronized on the instance. getSystemConfig, getPreferredBrands,
 * saveConfig, the load/import/export methods and the sync config accessors are not, so they can
 * run alongside a synchronized setter.
 */
public class ConfigHandler implements IConfigHandler
{
    /**
     * Stays null until it is passed to getNewInstance or read back from agentConfig by
     * getNewInstance, loadConfig or loadConfigNoSave. setupBaseDataPath uses null here to decide
     * whether to copy default data.
     */
    private String agentId = null;
    /**
     * Created by setupBaseDataPath and replaced wholesale by setSystemConfig. Every path used in
     * this class, such as config, temp, templates and branding, is derived from it.
     */
    private SystemConfig systemConfig;
    private AgentConfig agentConfig;
    private NetworkConfig networkConfig;
    /**
     * This field and the other config fields below agentConfig stay null until init() runs.
     * loadConfig then fills the objects from files.
     */
    private DatabaseConfig databaseConfig;
    private MibConfig mibConfig;
    private SnmpConfig snmpConfig;
    private NotificationConfig notificationConfig;
    private TrackingConfig trackingConfig;
    private TasksRunned tasksRunned;
    private AmqSyncConfig syncConfig;
    private UpdateConfig updateConfig;
    private BackupConfig backupConfig;
    private PreferredBrands preferredBrands;
    /**
     * The four request flags are only read and written through their synchronized accessors.
     * Nothing else in this class consults them.
     */
    private boolean fullSyncRequested = false;
    private boolean fullThinSyncRequested = false;
    private boolean pushSyncRequested = false;
    private boolean logSyncRequested = false;

    /**
     * Private, so every instance goes through getNewInstance, which guarantees systemConfig and
     * agentConfig exist.
     */
    private ConfigHandler()
    {
    }

    /**
     * Builds the instance with only systemConfig and agentConfig set, and loads both from the
     * config path. When agentId is null, the id comes from the loaded agentConfig. In every case
     * the system id is set to agentConfig's id, so both agree even if the loaded file held a
     * different id. The other config objects are not created here, so init() must follow.
     */
    public static ConfigHandler getNewInstance(String baseDataPath, String agentId) throws Exception
    {
        ConfigHandler instance = new ConfigHandler();
        // Assigned before setupBaseDataPath on purpose. That method copies the default ddl, certs,
        // templates and related data only while agentId is still null.
        if (agentId != null)
            instance.agentId = agentId;

        //
        // setup system config components
        instance.setupBaseDataPath(baseDataPath);
        instance.systemConfig.setAgentId(agentId);

        // Created after systemConfig because the config path it loads from comes from
        // systemConfig.
        instance.agentConfig = new AgentConfig();
        if (agentId != null)
        {
            instance.systemConfig.setAgentId(agentId);
            instance.agentConfig.setAgentId(agentId);
        }
        String path = instance.systemConfig.getConfigPath();
        // The directory must exist before the loads below try to read from it.
        PathUtils.createDirectory(path);

        // The load results are ignored here. A missing file leaves the freshly constructed
        // defaults in place, and nothing is written back.
        instance.systemConfig.load(path);
        instance.agentConfig.load(path, true);
        if (agentId == null)
            instance.agentId = instance.agentConfig.getAgentId();
        instance.systemConfig.setSystemId(instance.agentConfig.getAgentId());
        return instance;
    }

    /**
     * An empty or null base path falls back to the absolute current working directory. Both
     * branches build the pelsavel SystemConfig subclass, named in full to avoid a clash with the
     * imported core SystemConfig.
     */
    public synchronized void setupBaseDataPath(String baseDataPath)
    {
        if (StringUtils.isNullOrEmpty(baseDataPath))
        {
            systemConfig = new components.pelsavel.configuration.SystemConfig(Paths.get("").toAbsolutePath().toString());
        }
        else
        {
            systemConfig = new components.pelsavel.configuration.SystemConfig(Paths.get(baseDataPath).toAbsolutePath().toString());
        }

        // Seeding happens only for an explicit base path on an instance without an agent id. The
        // default folders are copied from the working directory into the locations systemConfig
        // derives from the new base path.
        if (!StringUtils.isNullOrEmpty(baseDataPath) && agentId == null)
        {
            try
            {
                PathUtils.createDirectory(baseDataPath);
                //
                // copy default data from current directory
                FileUtils.copy(Paths.get("").toAbsolutePath().toString() + "/ddl", systemConfig.getDdlPath(), false);
                // The deviceDefs folder is skipped when RuntimeUtils reports useDevGUI.
                if (!RuntimeUtils.getInstance().useDevGUI)
                    FileUtils.copy(Paths.get("").toAbsolutePath().toString() + "/deviceDefs", systemConfig.getDeviceDefinitionPath(), false);
                FileUtils.copy(Paths.get("").toAbsolutePath().toString() + "/certs", systemConfig.getCertPath(), false);
                FileUtils.copy(Paths.get("").toAbsolutePath().toString() + "/templates", systemConfig.getTemplatePath(), false);
                FileUtils.copy(Paths.get("").toAbsolutePath().toString() + "/guicache", systemConfig.getGuiCachePath(), false);
            }
            catch (Exception e)
            {
                // A copy failure is only printed. systemConfig has already been replaced, so the
                // instance keeps the new base path even if seeding stopped partway.
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces every config object except systemConfig and agentConfig with fresh defaults,
     * dropping anything loaded before. loadConfig must follow to read the files again;
     * loadDataExport relies on exactly this pair. databaseConfig and backupConfig take
     * systemConfig, so it must already be set.
     */
    public synchronized void init() throws Exception
    {
        networkConfig = new NetworkConfig();
        // Default set before any load, so a network config file that fails to load keeps
        // local-agent auto scan off.
        networkConfig.setAutoScanLocalAgent(false);
        databaseConfig = new DatabaseConfig(systemConfig, Branding.agentSchemaName);
        mibConfig = new MibConfig();
        snmpConfig = new SnmpConfig();
        trackingConfig = new TrackingConfig();
        tasksRunned = new TasksRunned();
        syncConfig = new AmqSyncConfig();
        updateConfig = new UpdateConfig();
        backupConfig = new BackupConfig(systemConfig);
        preferredBrands = new PreferredBrands();
        notificationConfig = new NotificationConfig();
    }

    public synchronized boolean isFullSyncRequested()
    {
        return fullSyncRequested;
    }

    public synchronized void setFullSyncRequested(boolean fullSyncRequested)
    {
        this.fullSyncRequested = fullSyncRequested;
    }

    public synchronized boolean isFullThinSyncRequested()
    {
        return fullThinSyncRequested;
    }

    public synchronized void setFullThinSyncRequested(boolean fullThinSyncRequested)
    {
        this.fullThinSyncRequested = fullThinSyncRequested;
    }

    public synchronized boolean isPushSyncRequested()
    {
        return pushSyncRequested;
    }

    @Override
    public synchronized void setPushSyncRequested(boolean pushSyncRequested)
    {
        this.pushSyncRequested = pushSyncRequested;
    }

    public synchronized boolean isLogSyncRequested()
    {
        return logSyncRequested;
    }

    @Override
    public synchronized void setLogSyncRequested(boolean logSyncRequested)
    {
        this.logSyncRequested = logSyncRequested;
    }

    /**
     * Recursively deletes the temp folder from systemConfig. Any failure, including a missing
     * folder, is swallowed, so callers never see an exception.
     */
    public synchronized void cleanTemp()
    {
        try
        {
            PathUtils.delete(systemConfig.getTempPath(), true);
        }
        catch (Exception ignored)
        {
        }
    }

    @Override
    public synchronized String getAgentId()
    {
        return agentId;
    }

    public synchronized void setAgentId(String agentId)
    {
        this.agentId = agentId;
    }

    @Override
    public synchronized NetworkConfig getNetworkConfig()
    {
        return networkConfig;
    }

    /**
     * With override the new object just replaces the current one and the method returns false,
     * with no persistence and no side effects. Otherwise it compares the new config against the
     * current one, swaps it in, then applies the effects. The return value is true when a server
     * port setting changed while a NetworkManager existed, meaning a GUI restart was requested.
     */
    @Override
    public synchronized boolean setNetworkConfig(NetworkConfig networkConfig, boolean override) throws Exception
    {
        if (override)
            this.networkConfig = networkConfig;
        else
        {
            // Range ids are updated on the incoming config before the change list is built, so the
            // persisted changes refer to the updated ids.
            networkConfig.getIpRanges().updateRangeIds();

            //
            // save changes
            if (this.syncConfig.isSyncEnabled())
            {
                // The diff is taken against this.networkConfig, so it must run before the
                // assignment further down replaces that field.
                ObjectChangesList changes = networkConfig.buildChangesList(this.networkConfig, null);
                AgentManager.getInstance().getStoreHandler(agentId).persistObjectChanges(changes);
            }

            //
            // inform the AgentBackendService to restart GUI if necessary
            boolean reScheduleNetscan = false;
            boolean restartGui = false;
            // Hostapd state is captured from the old config because the field is overwritten
            // before the start/stop decision.
            boolean wasEnabled = this.networkConfig.isHostapdEnabled();
            // Without a NetworkManager instance no comparison runs. Both flags then stay false,
            // and only the swap and the return of false happen.
            if (NetworkManager.getInstance() != null)
            {
                if (!networkConfig.getSystemScanIntervalConfig().equals(this.networkConfig.getSystemScanIntervalConfig()))
                {
                    reScheduleNetscan = true;
                    // The static netscan task receives the new interval right away. The actual
                    // reschedule happens after the swap, and only when regular jobs have started.
                    NetscanJobs.scanDevices.setTaskIntervalConfig(networkConfig.getSystemScanIntervalConfig());
                }
                if (networkConfig.isAutoScan() != this.networkConfig.isAutoScan())
                {
                    ScheduleManager.getInstance().getNetscanJobs();
                    reScheduleNetscan = true;
                }
                if (networkConfig.isSecureServerPortEnabled() != this.networkConfig.isSecureServerPortEnabled())
                {
                    restartGui = true;
                }
                if (networkConfig.isServerPortEnabled() != this.networkConfig.isServerPortEnabled())
                {
                    restartGui = true;
                }
                if (networkConfig.getServerPort() != this.networkConfig.getServerPort())
                {
                    restartGui = true;
                }
                if (networkConfig.getSecureServerPort() != this.networkConfig.getSecureServerPort())
                {
                    restartGui = true;
                }
            }

            // Swapped before the service and restart steps, so those steps and anything they call
            // read the new values.
            this.networkConfig = networkConfig;
            if (NetworkManager.getInstance() != null && ScheduleManager.getInstance() != null)
            {
                // The host service is only started or stopped when hostapd actually toggled. For
                // example, old disabled and new enabled calls startHostService once.
                if (wasEnabled != networkConfig.isHostapdEnabled())
                {
                    if (networkConfig.isHostapdEnabled())
                        NetworkManager.getInstance().startHostService();
                    else
                        NetworkManager.getInstance().stopHostService();
                }
                if (reScheduleNetscan && ScheduleManager.getInstance().getRegularyJobs().isStarted())
                    ScheduleManager.getInstance().getNetscanJobs().reScheduleTasks();
                if (restartGui)
                {
                    // The desktop URL file is rebuilt from the new ports before the server restart
                    // is queued.
                    this.networkConfig.rebuildDesktopUrlFile();
                    // The restart runs on another thread after a one-second pause, so this
                    // synchronized method returns restartGui and releases the lock without
                    // waiting. Exceptions from the restart are dropped.
                    Executors.newSingleThreadExecutor().submit(new Thread()
                    {
                        public void run()
                        {
                            try
                            {
                                Thread.sleep(1000);
                                AgentBackendService.getInstance().restartServer();
                            }
                            catch (Exception ignored)
                            {
                            }
                        }
                    });
                }
            }
            return restartGui;
        }
        return false;
    }

    @Override
    public synchronized boolean setNetworkConfig(NetworkConfig networkConfig) throws Exception
    {
        return setNetworkConfig(networkConfig, false);
    }

    @Override
    public synchronized UpdateConfig getUpdateConfig()
    {
        return updateConfig;
    }

    @Override
    public synchronized void setUpdateConfig(UpdateConfig updateConfig) throws Exception
    {
        setUpdateConfig(updateConfig, false);
    }

    /**
     * Unlike the network, tracking and SNMP setters, the non-override path here persists the
     * change list whether or not sync is enabled. Regular jobs are rescheduled only when auto
     * update was toggled and the regular jobs have started.
     */
    @Override
    public synchronized void setUpdateConfig(UpdateConfig updateConfig, boolean override) throws Exception
    {
        if (override)
            this.updateConfig = updateConfig;
        else
        {
            //
            // save changes
            ObjectChangesList changes = updateConfig.buildChangesList(this.updateConfig, null);
            AgentManager.getInstance().getStoreHandler(agentId).persistObjectChanges(changes);

            boolean restartUpdateCheck = false;
            if (this.updateConfig.isAutoUpdateEnabled() != updateConfig.isAutoUpdateEnabled())
            {
                restartUpdateCheck = true;
            }
            this.updateConfig = updateConfig;
            if (restartUpdateCheck && ScheduleManager.getInstance().getRegularyJobs().isStarted())
                ScheduleManager.getInstance().getRegularyJobs().reScheduleTasks();
        }
    }

    @Override
    public synchronized BackupConfig getBackupConfig()
    {
        return backupConfig;
    }

    @Override
    public synchronized void setBackupConfig(BackupConfig backupConfig) throws Exception
    {
        setBackupConfig(backupConfig, false);
    }

    /**
     * The non-override path persists the change list, then reconfigures the autoBackup task only
     * when the backup interval changed. The task is enabled exactly when the new interval is
     * non-zero. For example, an interval going from 7 to 0 sets restartAutoBackup, disables the
     * task and triggers a reschedule if regular jobs have started.
     */
    @Override
    public synchronized void setBackupConfig(BackupConfig backupConfig, boolean override) throws Exception
    {
        if (override)
            this.backupConfig = backupConfig;
        else
        {
            //
            // save changes
            ObjectChangesList changes = backupConfig.buildChangesList(this.backupConfig, null);
            AgentManager.getInstance().getStoreHandler(agentId).persistObjectChanges(changes);

            boolean restartAutoBackup = false;
            if (this.backupConfig.getBackupInterval() != backupConfig.getBackupInterval())
            {
                restartAutoBackup = true;
                // The static task is updated before the swap. The reschedule below then picks up
                // its new interval and enabled state.
                RegularyJobs.autoBackup.setTaskIntervalConfig(backupConfig.getAutoBackupIntervalConfig());
                RegularyJobs.autoBackup.setEnabled(backupConfig.getBackupInterval() != 0);
            }
            this.backupConfig = backupConfig;

            if (restartAutoBackup && ScheduleManager.getInstance().getRegularyJobs().isStarted())
                ScheduleManager.getInstance().getRegularyJobs().reScheduleTasks();
        }
    }

    @Override
    public synchronized NotificationConfig getNotificationConfig()
    {
        return notificationConfig;
    }

    @Override
    public synchronized void setNotificationConfig(NotificationConfig notificationConfig) throws Exception
    {
        setNotificationConfig(notificationConfig, false);
    }

    /**
     * Both paths simply store the object. Nothing is persisted or rescheduled for notification
     * changes.
     */
    @Override
    public synchronized void setNotificationConfig(NotificationConfig notificationConfig, boolean override) throws Exception
    {
        this.notificationConfig = notificationConfig;
    }

    @Override
    public synchronized TrackingConfig getTrackingConfig()
    {
        return trackingConfig;
    }

    @Override
    public synchronized void setTrackingConfig(TrackingConfig trackingConfig) throws Exception
    {
        setTrackingConfig(trackingConfig, false);
    }

    /**
     * With override the object is replaced silently. Otherwise the method persists the diff when
     * sync is enabled, retunes the two static device tracking tasks when their interval configs
     * differ, and records which counter switches toggled. It then swaps the config and pushes the
     * toggles to the device handler, and reschedules device tracking if it has started.
     */
    @Override
    public synchronized void setTrackingConfig(TrackingConfig trackingConfig, boolean override) throws Exception
    {
        if (override)
            this.trackingConfig = trackingConfig;
        else
        {
            if (syncConfig.isSyncEnabled())
            {
                //
                // save changes
                ObjectChangesList changes = trackingConfig.buildChangesList(this.trackingConfig, null);
                AgentManager.getInstance().getStoreHandler(agentId).persistObjectChanges(changes);
            }

            //
            // eval toggled switches
            boolean reSchedule = false;
            if (NetworkManager.getInstance() != null)
            {
                // Interval configs are compared with equals. A changed track interval and a
                // changed status interval each update their own task, but both feed one
                // reschedule.
                if (!trackingConfig.getTrackIntervalConfig().equals(this.trackingConfig.getTrackIntervalConfig()))
                {
                    reSchedule = true;
                    DeviceTracking.trackDeviceCounterAndLevel.setTaskIntervalConfig(trackingConfig.getTrackIntervalConfig());
                }
                if (!trackingConfig.getStatusIntervalConfig().equals(this.trackingConfig.getStatusIntervalConfig()))
                {
                    reSchedule = true;
                    DeviceTracking.trackDeviceStatus.setTaskIntervalConfig(trackingConfig.getStatusIntervalConfig());
                }
            }
            // Toggle states must be computed from the old config before the assignment below
            // overwrites it.
            boolean trackColorChanged = this.trackingConfig.isTrackColorLevelCounters() != trackingConfig.isTrackColorLevelCounters();
            boolean trackExtendedChanged = this.trackingConfig.isTrackExtendedCounters() != trackingConfig.isTrackExtendedCounters();

            this.trackingConfig = trackingConfig;

            //
            // adjust other components
            if (trackColorChanged)
            {
                // The enabled state passed to the device handler is read from its managed device
                // list after the swap, not taken from trackingConfig directly.
                AgentManager.getInstance().getDeviceHandler(agentId).setColorLevelCounterEnabled(AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().isFetchColorLevelCountersEnabled());
            }
            if (trackExtendedChanged)
            {
                AgentManager.getInstance().getDeviceHandler(agentId).setExtendedCounterEnabled(AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().isFetchExtendedCountersEnabled());
                // Turning extended counters on also loads the stored T counters into both managed
                // and unmanaged devices. Turning them off loads nothing.
                if (trackingConfig.isTrackExtendedCounters())
                {
                    AgentManager.getInstance().getStoreHandler(agentId).loadTCounters(AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices());
                    AgentManager.getInstance().getStoreHandler(agentId).loadTCounters(AgentManager.getInstance().getDeviceHandler(agentId).getUnmanagedDevices());
                }
            }
            if (NetworkManager.getInstance() != null && ScheduleManager.getInstance() != null)
            {
                if (reSchedule && ScheduleManager.getInstance().getDeviceTracking().isStarted())
                    ScheduleManager.getInstance().getDeviceTracking().reScheduleTasks();
            }
        }
    }

    /**
     * Returns a copy in which each non-empty privacy or auth password is replaced by the mask
     * string. The returned config is given a new list of cloned settings, so the list held in
     * snmpConfig is not replaced. Empty passwords stay empty, so a caller can still tell an unset
     * password from a set one.
     */
    @Override
    public synchronized SnmpConfig getSnmpConfigSafe()
    {
        SnmpConfig config = snmpConfig.clone();
        //
        // mask credentials
        List<SnmpSetting> safeSnmpSettings = new ArrayList<>();
        for (SnmpSetting origSettings : config.snmpSettings)
        {
            SnmpSetting newSetting = origSettings.clone();
            safeSnmpSettings.add(newSetting);
            if (!StringUtils.isNullOrEmpty(newSetting.getPrivPassword()))
                newSetting.setPrivPassword("############");
            if (!StringUtils.isNullOrEmpty(newSetting.getAuthPassword()))
                newSetting.setAuthPassword("############");
        }
        config.snmpSettings = safeSnmpSettings;
        return config;
    }

    /**
     * Reverses getSnmpConfigSafe before storing. A setting whose password still equals the mask
     * gets the held setting's real password, matched by snmpConfigId. A setting with no held
     * counterpart, such as a newly added one, keeps the mask as its password. The result then goes
     * through the normal non-override setSnmpConfig path.
     */
    @Override
    public synchronized void setSnmpConfigSafe(SnmpConfig snmpConfig) throws Exception
    {
        //
        // restore credentials
        for (SnmpSetting cloneSetting : snmpConfig.snmpSettings)
        {
            if (cloneSetting.getPrivPassword().equals("############") || cloneSetting.getAuthPassword().equals("############"))
            {
                SnmpSetting origSetting = this.snmpConfig.getSetting(cloneSetting.getSnmpConfigId());
                if (origSetting != null)
                {
                    // Each password is restored on its own. A setting where only the auth password
                    // was edited keeps the new auth value and gets back its real privacy password.
                    if (cloneSetting.getPrivPassword().equals("############"))
                        cloneSetting.setPrivPassword(origSetting.getPrivPassword());
                    if (cloneSetting.getAuthPassword().equals("############"))
                        cloneSetting.setAuthPassword(origSetting.getAuthPassword());
                }
            }
        }
        setSnmpConfig(snmpConfig, false);
    }

    @Override
    public synchronized SnmpConfig getSnmpConfig()
    {
        return snmpConfig;
    }

    public synchronized void setSnmpConfig(SnmpConfig snmpConfig) throws Exception
    {
        setSnmpConfig(snmpConfig, false);
    }

    /**
     * With override the object is replaced silently. Otherwise the method persists the diff when
     * sync is enabled, then reacts to two switches: the trap receiver toggling, and a change of
     * calcNLastChanges. Both comparisons are made against the old config before the swap.
     */
    @Override
    public synchronized void setSnmpConfig(SnmpConfig snmpConfig, boolean override) throws Exception
    {
        if (override)
            this.snmpConfig = snmpConfig;
        else
        {
            if (syncConfig.isSyncEnabled())
            {
                //
                // save changes
                ObjectChangesList changes = snmpConfig.buildChangesList(this.snmpConfig, null);
                AgentManager.getInstance().getStoreHandler(agentId).persistObjectChanges(changes);
            }

            //
            // eval toggled switches
            boolean wasEnabled = false;
            boolean recalcEstimatedReach = false;
            // wasEnabled stays false without a NetworkManager. The toggle branch below also
            // requires a NetworkManager, so that default never triggers a start.
            if (NetworkManager.getInstance() != null)
                wasEnabled = this.snmpConfig.isTrapReceiverEnabled();
            if (this.snmpConfig.getCalcNLastChanges() != snmpConfig.getCalcNLastChanges())
                recalcEstimatedReach = true;

            this.snmpConfig = snmpConfig;
            if (NetworkManager.getInstance() != null && wasEnabled != snmpConfig.isTrapReceiverEnabled())
            {
                if (snmpConfig.isTrapReceiverEnabled())
                {
                    // Start and stop failures are logged and not rethrown. The new config stays in
                    // place even when the receiver could not follow it.
                    try
                    {
                        NetworkManager.getInstance().startTrapReceiver();
                    }
                    catch (Exception e)
                    {
                        ErrorHandler.handleException(e);
                        LogManager.logger.getLog().severe("Unable to start TrapReceiver. Receiving of status traps is disabled!");
                    }
                }
                else
                {
                    try
                    {
                        NetworkManager.getInstance().stopTrapReceiver();
                    }
                    catch (Exception e)
                    {
                        ErrorHandler.handleException(e);
                        LogManager.logger.getLog().severe("Unable to stop TrapReceiver.");
                    }
                }
            }

            //
            // adjust other components
            if (recalcEstimatedReach)
            {
                AgentManager.getInstance().getStoreHandler(agentId).loadTonerReachCalculationBase(AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices(), snmpConfig.getCalcNLastChanges());
            }
        }
    }

    @Override
    public synchronized EventConfig getEventConfig()
    {
        return null;
    }

    @Override
    public synchronized void setEventConfig(EventConfig eventConfig) throws Exception
    {
        setEventConfig(eventConfig, false);
    }

    public synchronized void setEventConfig(EventConfig eventConfig, boolean override) throws Exception
    {
        throw new Exception("Not implemented");
    }

    @Override
    public SystemConfig getSystemConfig()
    {
        return systemConfig;
    }

    @Override
    public synchronized void setSystemConfig(SystemConfig systemConfig) throws Exception
    {
        setSystemConfig(systemConfig, false);
    }

    /**
     * Unlike the other setters, the non-override path only persists the diff when sync is enabled
     * and swaps the object. No paths are recalculated, although every path in this class comes
     * from systemConfig.
     */
    public synchronized void setSystemConfig(SystemConfig systemConfig, boolean override) throws Exception
    {
        if (override)
            this.systemConfig = systemConfig;
        else
        {
            if (syncConfig.isSyncEnabled())
            {
                //
                // save changes
                ObjectChangesList changes = systemConfig.buildChangesList(this.systemConfig, null);
                AgentManager.getInstance().getStoreHandler(agentId).persistObjectChanges(changes);
            }
            this.systemConfig = systemConfig;
        }
    }

    @Override
    public synchronized AgentConfig getAgentConfig()
    {
        return agentConfig;
    }

    public synchronized void setAgentConfig(AgentConfig agentConfig)
    {
        this.agentConfig = agentConfig;
    }

    /**
     * SMTP settings are not held separately. They are read from inside notificationConfig.
     */
    @Override
    public synchronized SmtpConfig getSmtpConfig()
    {
        return notificationConfig.getSmtpConfig();
    }

    @Override
    public synchronized void setSmtpConfig(SmtpConfig smtpConfig) throws Exception
    {
        setSmtpConfig(smtpConfig, false);
    }

    public synchronized void setSmtpConfig(SmtpConfig smtpConfig, boolean override) throws Exception
    {
        throw new Exception("Not implemented on PelsaVel");
    }

    @Override
    public synchronized DatabaseConfig getDatabaseConfig()
    {
        return databaseConfig;
    }

    public synchronized void setDatabaseConfig(DatabaseConfig databaseConfig) throws Exception
    {
        setDatabaseConfig(databaseConfig, false);
    }

    public synchronized void setDatabaseConfig(DatabaseConfig databaseConfig, boolean override) throws Exception
    {
        if (override)
            this.databaseConfig = databaseConfig;
        else
        {
            this.databaseConfig = databaseConfig;
        }
        this.databaseConfig = databaseConfig;
    }

    @Override
    public synchronized MibConfig getMibConfig()
    {
        return mibConfig;
    }

    @Override
    public synchronized void setMibConfig(MibConfig mibConfig)
    {
        this.mibConfig = mibConfig;
    }

    @Override
    public synchronized TasksRunned getTasksRunned()
    {
        return tasksRunned;
    }

    public synchronized void setTasksRunned(TasksRunned tasksRunned)
    {
        this.tasksRunned = tasksRunned;
    }

    public PreferredBrands getPreferredBrands()
    {
        return preferredBrands;
    }

    public synchronized void setPreferredBrands(PreferredBrands preferredBrands)
    {
        this.preferredBrands = preferredBrands;
    }

    /**
     * Writes every config object to the config path. Any object left null, for example because
     * init() was skipped, makes this throw partway, after the earlier files are already written.
     * The third save argument is true only for the network, SNMP and tasksRunned configs.
     */
    public void saveConfig(boolean updateTimestamp) throws Exception
    {
        String path = systemConfig.getConfigPath();
        systemConfig.save(path, updateTimestamp, false);
        agentConfig.save(path, true, updateTimestamp, false);
        networkConfig.save(path, updateTimestamp, true);
        databaseConfig.save(path, updateTimestamp, false);
        mibConfig.save(path, updateTimestamp, false);
        snmpConfig.save(path, updateTimestamp, true);
        trackingConfig.save(path, updateTimestamp, false);
        tasksRunned.save(path, updateTimestamp, true);
        syncConfig.save(path, updateTimestamp, false);
        updateConfig.save(path, updateTimestamp, false);
        backupConfig.save(path, updateTimestamp, false);
        preferredBrands.save(path, updateTimestamp, false);
        notificationConfig.save(path, updateTimestamp, false);
    }

    /**
     * Loads every config from the config path and writes back defaults where a file is missing,
     * since load returned false. Four configs get repair handling: on a load exception the error
     * is logged, the backup file is tried, and a backup that loads is saved as the main file. If
     * the backup also fails, the init() defaults remain and loading continues. Any other failure
     * is logged and rethrown as LoggedException.
     */
    public void loadConfig() throws Exception
    {
        try
        {
            String path = systemConfig.getConfigPath();
            PathUtils.createDirectory(path);
            if (!systemConfig.load(path))
            {
                systemConfig.save(path, true, false);
            }
            if (!agentConfig.load(path, true))
            {
                agentConfig.save(path, true, true, false);
            }
            // The in-memory agent id is refreshed from the loaded file and overrides any id given
            // to getNewInstance. The system id is kept equal to it.
            agentId = agentConfig.getAgentId();
            systemConfig.setSystemId(agentId);

            try
            {
                if (!tasksRunned.load(path))
                    tasksRunned.save(path, true, false);
            }
            catch (Exception e)
            {
                AgentErrorHandler.handleException(e);
                try
                {
                    if (tasksRunned.loadBak(path))
                        tasksRunned.save(path, true, false);
                }
                catch (Exception ignored)
                {
                }
            }
            // Set after the load, so the agent id in tasksRunned always matches agentConfig,
            // whatever the file contained.
            tasksRunned.setAgentId(agentConfig.getAgentId());
            try
            {
                if (!networkConfig.load(path))
                    networkConfig.save(path, true, false);
            }
            catch (Exception e)
            {
                AgentErrorHandler.handleException(e);
                try
                {
                    if (networkConfig.loadBak(path))
                        networkConfig.save(path, true, false);
                }
                catch (Exception ignored)
                {
                }
            }
            if (!databaseConfig.load(path))
                databaseConfig.save(path, true, false);
            if (!mibConfig.load(path))
                mibConfig.save(path, true, false);
            try
            {
                if (!snmpConfig.load(path))
                    snmpConfig.save(path, true, false);
            }
            catch (Exception e)
            {
                AgentErrorHandler.handleException(e);
                try
                {
                    if (snmpConfig.loadBak(path))
                        snmpConfig.save(path, true, false);
                }
                catch (Exception ignored)
                {
                }
            }
            if (!trackingConfig.load(path))
                trackingConfig.save(path, true, false);
            try
            {
                if (!notificationConfig.load(path))
                    notificationConfig.save(path, true, false);
            }
            catch (Exception e)
            {
                AgentErrorHandler.handleException(e);
                try
                {
                    if (notificationConfig.loadBak(path))
                        notificationConfig.save(path, true, false);
                }
                catch (Exception ignored)
                {
                }
            }
            // When updateConfig() reports that it changed the notification config, the result is
            // saved at once with the third flag true.
            if (notificationConfig.updateConfig())
            {
                notificationConfig.save(path, true, true);
            }
            if (!syncConfig.load(path))
                syncConfig.save(path, true, false);
            if (!updateConfig.load(path))
                updateConfig.save(path, true, false);
            if (!backupConfig.load(path))
                backupConfig.save(path, true, false);
            if (!preferredBrands.load(path))
                preferredBrands.save(path, true, false);

            // Store configs are derived from systemConfig and the server schema name, and the file
            // is rewritten only when buildStoreConfigs reports a change.
            if (databaseConfig.buildStoreConfigs(systemConfig, Branding.serverSchemaName))
                databaseConfig.save(path, true, false);
        }
        catch (Exception e)
        {
            AgentErrorHandler.handleException(e);
            throw new LoggedException(e);
        }
    }

    /**
     * Read-only counterpart of loadConfig: nothing is written, and load results are ignored.
     * Failure handling is stricter. A tasksRunned failure without a usable backup only logs a
     * warning. A network, SNMP or notification failure without a usable backup rethrows the
     * original exception, which is then logged again and wrapped in LoggedException.
     * buildStoreConfigs is not run here.
     */
    public void loadConfigNoSave() throws Exception
    {
        try
        {
            String path = systemConfig.getConfigPath();
            PathUtils.createDirectory(path);
            systemConfig.load(path);
            agentConfig.load(path, true);
            agentId = agentConfig.getAgentId();
            systemConfig.setSystemId(agentId);

            try
            {
                tasksRunned.load(path);
            }
            catch (Exception e)
            {
                AgentErrorHandler.handleException(e);
                if (!tasksRunned.loadBak(path))
                {
                    //
                    // nothing run at all
                    LogManager.logger.getLog().warning("Failed to load tasksRunned.xml for Agent: " + agentId + " continuing without.");
                }
            }
            try
            {
                networkConfig.load(path);
            }
            catch (Exception e)
            {
                AgentErrorHandler.handleException(e);
                if (!networkConfig.loadBak(path))
                {
                    //
                    // unable to repair broken config
                    throw e;
                }
            }
            databaseConfig.load(path);
            mibConfig.load(path);
            try
            {
                snmpConfig.load(path);
            }
            catch (Exception e)
            {
                AgentErrorHandler.handleException(e);
                if (!snmpConfig.loadBak(path))
                {
                    //
                    // unable to repair broken config
                    throw e;
                }
            }
            trackingConfig.load(path);
            try
            {
                notificationConfig.load(path);
            }
            catch (Exception e)
            {
                AgentErrorHandler.handleException(e);
                if (!notificationConfig.loadBak(path))
                {
                    //
                    // unable to repair broken config
                    throw e;
                }
            }
            // The result is ignored, so changes updateConfig() makes stay in memory only.
            notificationConfig.updateConfig();
            syncConfig.load(path);
            updateConfig.load(path);
            backupConfig.load(path);
            preferredBrands.load(path);
        }
        catch (Exception e)
        {
            AgentErrorHandler.handleException(e);
            throw new LoggedException(e);
        }
    }

    @Override
    public String getConfigPath()
    {
        return systemConfig.getConfigPath();
    }

    /**
     * Writes the chosen configs into a fresh temp folder under tempPath, zips it and returns the
     * archive path. The version file and the client contact data are always included. The SNMP,
     * tracking, sync, update, scan (network), preferred brands and backup flags each add one file.
     * Without a name, the archive is named from the agent short name and a short timestamp, with
     * extension .scp, inside tempPath.
     */
    @Override
    public String createConfigExport(String tempPath, String archive, boolean includeSnmp, boolean includeTracking,
            boolean includeNotification, boolean includeSync, boolean includeUpdate, boolean includeRecipients,
            boolean includeTemplates, boolean includeAlertsets, boolean includeFiltersets, boolean includeBackup,
            boolean includeSmtp, boolean includeUserLogins, boolean includePreferredBrands, boolean includeScanConfig,
            boolean includeEvents) throws Exception
    {
        IContactHandler contactHandler = AgentManager.getInstance().getContactHandler(agentId);
        String exportDir = Files.createTempDirectory(Paths.get(tempPath), "cfgExport").toAbsolutePath().toString();

        if (StringUtils.isNullOrEmpty(archive))
            archive = tempPath + "/" + Branding.agentShortName + "_" + StringUtils.formatDateTimeShort(new Date()) + ".scp";
        else
            archive = tempPath + "/" + archive;

        ConfigVersion version = new ConfigVersion();
        version.save(exportDir, false, false);
        contactHandler.getClient().save(exportDir);

        if (includeSnmp)
            snmpConfig.save(exportDir, false, false);
        if (includeTracking)
            trackingConfig.save(exportDir, false, false);
        if (includeSync)
            syncConfig.save(exportDir, false, false);
        if (includeUpdate)
            updateConfig.save(exportDir, false, false);
        if (includeScanConfig)
            networkConfig.save(exportDir, false, false);
        if (includePreferredBrands)
            preferredBrands.save(exportDir, false, false);
        if (includeBackup)
        {
            // A backup UNC path starting with file:, in any case, is cleared only while the file
            // is written and then restored. The export therefore carries no local file path, while
            // the live config keeps it.
            String unc = backupConfig.getBackupUncPath();
            if (unc.toLowerCase().startsWith("file:"))
                backupConfig.setBackupUncPath(null);
            backupConfig.save(exportDir, false, false);
            backupConfig.setBackupUncPath(unc);
        }

        // The temp folder is removed once zipped. The archive itself is left for the caller.
        ZipUtils.zipDir(archive, exportDir);
        PathUtils.delete(exportDir, true);
        return archive;
    }

    /**
     * Unzips a branding set into the persistent branding folder, then copies each part that exists
     * into lib and the desktop and login GUI resource folders, relative to the working directory.
     * Branding is reloaded, and SNMP setting names containing the old agent short name are renamed
     * to the new one. The SNMP and sync configs are saved, and the uploaded archive is deleted.
     * The extracted files stay in the branding folder, so restoreBrandingSet can apply them again.
     */
    @Override
    public void loadBrandingSet(String tempPath, String archive) throws Exception
    {
        String exportDir = systemConfig.getBrandingPath();
        PathUtils.createDirectory(exportDir);
        ZipUtils.unzipArchive(archive, exportDir, false);

        // Captured before reloadBranding, because the rename loop below needs both the old and the
        // new short name.
        String oldShortName = Branding.agentShortName;

        if (Files.exists(Paths.get(exportDir + "/brand.nfo", ""), new LinkOption[] { LinkOption.NOFOLLOW_LINKS }))
            FileUtils.copy(exportDir + "/brand.nfo", "lib/brand.nfo", false);
        if (Files.exists(Paths.get(exportDir + "/brand.js", ""), new LinkOption[] { LinkOption.NOFOLLOW_LINKS }))
        {
            FileUtils.copy(exportDir + "/brand.js", "gui/desktop/resources/brand.js", false);
            FileUtils.copy(exportDir + "/brand.js", "gui/login/resources/brand.js", false);
        }
        if (Files.exists(Paths.get(exportDir + "/agent/desktop/images", ""), new LinkOption[] { LinkOption.NOFOLLOW_LINKS }))
            FileUtils.copy(exportDir + "/agent/desktop/images", "gui/desktop/resources/images", false);
        if (Files.exists(Paths.get(exportDir + "/agent/desktop/locale", ""), new LinkOption[] { LinkOption.NOFOLLOW_LINKS }))
            FileUtils.copy(exportDir + "/agent/desktop/locale", "gui/desktop/resources/locale", false);
        if (Files.exists(Paths.get(exportDir + "/agent/login/images", ""), new LinkOption[] { LinkOption.NOFOLLOW_LINKS }))
            FileUtils.copy(exportDir + "/agent/login/images", "gui/login/resources/images", false);
        if (Files.exists(Paths.get(exportDir + "/agent/login/locale", ""), new LinkOption[] { LinkOption.NOFOLLOW_LINKS }))
            FileUtils.copy(exportDir + "/agent/login/locale", "gui/login/resources/locale", false);
        if (Files.exists(Paths.get(exportDir + "/agent/login/css", ""), new LinkOption[] { LinkOption.NOFOLLOW_LINKS }))
            FileUtils.copy(exportDir + "/agent/login/css", "gui/login/resources/css", false);

        Branding.reloadBranding();

        // Plain substring replacement: every occurrence of the old short name in a config name is
        // replaced, not just a prefix.
        for (SnmpSetting s : snmpConfig.snmpSettings)
        {
            if (s.getConfigName().contains(oldShortName))
                s.setConfigName(s.getConfigName().replace(oldShortName, Branding.agentShortName));
        }

        String path = systemConfig.getConfigPath();
        snmpConfig.save(path, true, true);
        syncConfig.save(path, true, false);

        PathUtils.delete(archive, false);
    }

    /**
     * Reapplies a previously loaded branding set from the branding folder, passing true as the
     * copy flag where loadBrandingSet passes false. It returns silently when no brand.nfo was
     * stored. Unlike loadBrandingSet, it does not rename SNMP settings or save configs.
     */
    public void restoreBrandingSet() throws Exception
    {
        String exportDir = systemConfig.getBrandingPath();
        if (!FileUtils.exists(exportDir + "/brand.nfo"))
            return;

        if (Files.exists(Paths.get(exportDir + "/brand.nfo", ""), new LinkOption[] { LinkOption.NOFOLLOW_LINKS }))
            FileUtils.copy(exportDir + "/brand.nfo", "lib/brand.nfo", true);
        if (Files.exists(Paths.get(exportDir + "/brand.js", ""), new LinkOption[] { LinkOption.NOFOLLOW_LINKS }))
        {
            FileUtils.copy(exportDir + "/brand.js", "gui/desktop/resources/brand.js", true);
            FileUtils.copy(exportDir + "/brand.js", "gui/login/resources/brand.js", true);
        }
        if (Files.exists(Paths.get(exportDir + "/agent/desktop/images", ""), new LinkOption[] { LinkOption.NOFOLLOW_LINKS }))
            FileUtils.copy(exportDir + "/agent/desktop/images", "gui/desktop/resources/images", true);
        if (Files.exists(Paths.get(exportDir + "/agent/desktop/locale", ""), new LinkOption[] { LinkOption.NOFOLLOW_LINKS }))
            FileUtils.copy(exportDir + "/agent/desktop/locale", "gui/desktop/resources/locale", true);
        if (Files.exists(Paths.get(exportDir + "/agent/login/images", ""), new LinkOption[] { LinkOption.NOFOLLOW_LINKS }))
            FileUtils.copy(exportDir + "/agent/login/images", "gui/login/resources/images", true);
        if (Files.exists(Paths.get(exportDir + "/agent/login/locale", ""), new LinkOption[] { LinkOption.NOFOLLOW_LINKS }))
            FileUtils.copy(exportDir + "/agent/login/locale", "gui/login/resources/locale", true);
        if (Files.exists(Paths.get(exportDir + "/agent/login/css", ""), new LinkOption[] { LinkOption.NOFOLLOW_LINKS }))
            FileUtils.copy(exportDir + "/agent/login/css", "gui/login/resources/css", true);

        Branding.reloadBranding();
    }
    
    /**
     * Extracts a template pack into a temp folder and requires a customtpls folder in it. It
     * replaces the xml, xls and html files in the custom template tree with the pack's, then
     * copies the custom tree over the template tree. The finally block deletes the archive and the
     * temp folder even when a step fails.
     */
    @Override
    public void loadTemplates(String tempPath, String archive) throws Exception
    {
        String exportDir = "";
        try
        {
            LogManager.logger.getLog().info("Start loading templates for Agent: " + agentId + " ...");
            exportDir = Files.createTempDirectory(Paths.get(tempPath), "templateExport").toAbsolutePath().toString();

            //
            // extract template pack
            ZipUtils.unzipArchive(archive, exportDir, true);
            if (!Files.exists(Paths.get(exportDir + "/customtpls", ""), new LinkOption[] { LinkOption.NOFOLLOW_LINKS }))
                throw new Exception("Path /customtpls not found in template archive.");
            
            //
            // copy all templates from pack to customtpls
            copyTemplates(exportDir + "/customtpls", systemConfig.getCustomTplPath(), false, true);
            restoreCustomTpls(systemConfig.getCustomTplPath());
            
            LogManager.logger.getLog().info("Finished loading templates for Agent: " + agentId + "...");
        }
        finally
        {
            PathUtils.delete(archive, false);
            PathUtils.delete(exportDir, true);
        }
    }    

    /**
     * Same import as loadTemplates, but from a folder that is already extracted. Nothing is
     * deleted afterwards, including the source folder.
     */
    public void loadExtractedTemplates(String templatePath) throws Exception
    {        
        String exportDir     = "";
        LogManager.logger.getLog().info("Start loading templates for Agent: " + agentId + " ...");
        exportDir = new File(templatePath).getAbsolutePath().toString();
              
        if (!Files.exists(Paths.get(exportDir + "/customtpls", ""), new LinkOption[] { LinkOption.NOFOLLOW_LINKS }))
            throw new Exception("Path /customtpls not found in template archive.");
        
        //
        // copy all templates from pack to customtpls
        copyTemplates(exportDir + "/customtpls", systemConfig.getCustomTplPath(), false, true);
        restoreCustomTpls(systemConfig.getCustomTplPath());
            
        LogManager.logger.getLog().info("Finished loading templates for Agent: " + agentId + "...");
    }
    
    /**
     * Copies the template tree and the custom template tree, each only if present, into templates
     * and customtpls inside a temp folder. It zips them to tempPath joined with archive. The temp
     * folder is removed in finally, and the archive is kept.
     */
    @Override
    public void exportTemplates(String tempPath, String archive) throws Exception
    {
        String exportDir = "";
        try
        {
            LogManager.logger.getLog().info("Start exporting templates for Agent: " + agentId + " ...");
            exportDir = Files.createTempDirectory(Paths.get(tempPath), "templateExport").toAbsolutePath().toString();

            //
            // dump template pack
            if (Files.exists(Paths.get(systemConfig.getTemplatePath(), ""), new LinkOption[] { LinkOption.NOFOLLOW_LINKS }))
                copyTemplates(systemConfig.getTemplatePath(), exportDir + "/templates", true, false);
            if (Files.exists(Paths.get(systemConfig.getCustomTplPath(), ""), new LinkOption[] { LinkOption.NOFOLLOW_LINKS }))
                copyTemplates(systemConfig.getCustomTplPath(), exportDir + "/customtpls", true, false);

            //
            // pack
            ZipUtils.zipDir(Paths.get(tempPath, archive).toString(), exportDir, true);
            LogManager.logger.getLog().info("Finished exporting templates for Agent: " + agentId + " ...");
        }
        finally
        {
            PathUtils.delete(exportDir, true);
        }
    }

    /**
     * Recursively copies folders and xml, xls and html files from sourcePath to targetPath. Each
     * target path is derived by replacing the absolute source prefix with the absolute target
     * prefix. For example, with source /s and target /t, /s/a/b.xml is copied to /t/a/b.xml.
     * Missing target folders are created. cleanBefore only empties a target folder that already
     * existed, and the recursion applies it again at each subfolder level.
     */
    private void copyTemplates(String sourcePath, String targetPath, final boolean keepTime, final boolean cleanBefore) throws IOException
    {
        File sourcefolder = new File(sourcePath);
        File targetfolder = new File(targetPath);
        if (!Files.exists(Paths.get(targetPath, ""), new LinkOption[] { LinkOption.NOFOLLOW_LINKS }))
            PathUtils.createDirectory(targetPath);
        else if (cleanBefore)
        {
            // Removes the old template files of this one level before copying, so files dropped
            // from the pack do not linger in the target.
            cleanTemplates(targetPath);
        }
        FileFilter filter = new FileFilter()
        {
            public boolean accept(File pathname)
            {
                if (pathname.isDirectory())
                    return true;
                if (pathname.isFile() && PathUtils.getFileExtension(pathname).equals("xml"))
                    return true;
                if (pathname.isFile() && PathUtils.getFileExtension(pathname).equals("xls"))
                    return true;
                if (pathname.isFile() && PathUtils.getFileExtension(pathname).equals("html"))
                    return true;
                return false;
            }
        };

        for (File path : sourcefolder.listFiles(filter))
        {
            if (path.isFile())
            {
                FileUtils.copy(path.getAbsolutePath(), path.getAbsolutePath().replace(sourcefolder.getAbsolutePath(), targetfolder.getAbsolutePath()), keepTime);
            }
            if (path.isDirectory())
                copyTemplates(path.getAbsolutePath(), path.getAbsolutePath().replace(sourcefolder.getAbsolutePath(), targetfolder.getAbsolutePath()), keepTime, cleanBefore);
        }
    }
    
    /**
     * Deletes only the xml, xls and html files directly inside targetPath. Subfolders and files of
     * other types stay, and subfolders are cleaned by copyTemplates' own recursion.
     */
    private void cleanTemplates(String targetPath) throws IOException
    {
        File sourcefolder = new File(targetPath);
        FileFilter filter = new FileFilter()
        {
            public boolean accept(File pathname)
            {
                if (pathname.isFile() && PathUtils.getFileExtension(pathname).equals("xml"))
                    return true;
                if (pathname.isFile() && PathUtils.getFileExtension(pathname).equals("xls"))
                    return true;
                if (pathname.isFile() && PathUtils.getFileExtension(pathname).equals("html"))
                    return true;
                return false;
            }
        };

        for (File path : sourcefolder.listFiles(filter))
        {
            if (path.isFile())
            {
                FileUtils.delete(path);
            }
        }
    }

    public void restoreCustomTpls() throws IOException
    {
        restoreCustomTpls(null);
    }

    /**
     * Copies every xml, xls and html file under startPath into the template tree. The target is
     * formed by replacing the custom template path with the template path in each file's absolute
     * path. A null or empty start means the whole custom tree. When the template folder does not
     * exist, a warning is logged and nothing is copied.
     */
    public void restoreCustomTpls(String startPath) throws IOException
    {
        if (!new File(systemConfig.getTemplatePath()).exists())
        {
            LogManager.logger.getLog().warning("Template Path does not exist. Skipping Template restore for Agent: " + agentId + " ...");
            return;
        }
        if (StringUtils.isNullOrEmpty(startPath))
            startPath = systemConfig.getCustomTplPath();
        File folder = new File(startPath);
        FileFilter filter = new FileFilter()
        {
            public boolean accept(File pathname)
            {
                if (pathname.isDirectory())
                    return true;
                if (pathname.isFile() && PathUtils.getFileExtension(pathname).equals("xml"))
                    return true;
                if (pathname.isFile() && PathUtils.getFileExtension(pathname).equals("xls"))
                    return true;
                if (pathname.isFile() && PathUtils.getFileExtension(pathname).equals("html"))
                    return true;
                return false;
            }
        };

        for (File path : folder.listFiles(filter))
        {
            // The replacement is a plain string substitution on the absolute path. It only maps
            // files correctly when startPath lies inside the custom template path in the same
            // absolute form.
            if (path.isFile())
                FileUtils.copy(path.getAbsolutePath(), path.getAbsolutePath().replace(systemConfig.getCustomTplPath(), systemConfig.getTemplatePath()), true);
            if (path.isDirectory())
                restoreCustomTpls(path.getAbsolutePath());
        }
    }

    /**
     * Applies a config archive: it unzips to a temp folder, checks the version file, then imports
     * each selected part that loaded successfully. Client, SNMP, tracking, sync, preferred brands,
     * update, scan and backup parts are read here. A missing version file or a version below 1
     * aborts with a localized message. An older but valid version continues, and the localized
     * warning becomes the return value. Otherwise an empty string is returned.
     */
    public String loadConfigExport(String tempPath, String archive, boolean includeClient, boolean includeSnmp,
            boolean includeTracking, boolean includeNotification, boolean includeSync, boolean includeUpdate,
            boolean includeRecipients, boolean includeSupplierRecipients, boolean includeTemplates,
            boolean includeAlertsets, boolean includeFiltersets, boolean includeBackup, boolean includeSmtp,
            boolean includeUserLogins, boolean includePreferredBrands, boolean includeScanConfig, boolean includeEvents)
            throws Exception
    {
        LogManager.logger.getLog().info("Start loading config export for Agent: " + agentId + " ...");
        String response = "";
        IContactHandler contactHandler = AgentManager.getInstance().getContactHandler(agentId);
        String exportDir = Files.createTempDirectory(Paths.get(tempPath), "cfgExport").toAbsolutePath().toString();
        ZipUtils.unzipArchive(archive, exportDir, false);

        ConfigVersion version = new ConfigVersion();
        if (!version.load(exportDir))
            throw new Exception(ThreadLocalizer.getRestLocalizer().incompatibleConfigSetVersion);
        if (version.getVersion() < 1)
            throw new Exception(ThreadLocalizer.getRestLocalizer().incompatibleConfigSetVersion);

        if (version.getVersion() < version.actualVersion())
        {
            response = ThreadLocalizer.getRestLocalizer().oldConfigSetVersion;
        }

        if (includeClient)
        {
            Client client = new Client();
            if (client.load(exportDir))
            {
                //
                // replace broken userLogins from import file
                if (client.contactId.equals("1"))
                {
                    client.contactId = ContactHandler.CLIENT_ID;
                    for (UserLogin login : client.logins)
                    {
                        if (login.contactId.equals("1")) login.contactId = ContactHandler.CLIENT_ID;
                        if (login.userId.equals("1")) login.userId = ContactHandler.CLIENT_ID;
                    }
                }

                // prevent clearance of UserLogins if they are missing in Client-Import
                if (client.logins.size() == 0)
                {
                    client.logins = contactHandler.getClient().logins;
                }

                contactHandler.importClient(client);
            }
        }
        if (includeSnmp)
        {
            // Loaded straight into the live snmpConfig and saved. No change list, trap receiver or
            // toner reach handling runs, unlike setSnmpConfig.
            if (snmpConfig.load(exportDir))
                snmpConfig.save(systemConfig.getConfigPath(), true, true);
        }
        if (includeTracking)
        {
            TrackingConfig newTrackingConfig = new TrackingConfig();
            if (newTrackingConfig.load(exportDir))
            {
                //
                // fix intervals
                if (newTrackingConfig.getStatusIntervalConfig().interval == 10)
                    newTrackingConfig.getStatusIntervalConfig().interval = 20;
                if (newTrackingConfig.getTrackIntervalConfig().intervalUnit == IntervalUnitEnum.Hour.getValue() && newTrackingConfig.getTrackIntervalConfig().interval > 1)
                    newTrackingConfig.getTrackIntervalConfig().interval = 1;
                if (newTrackingConfig.getStatusIntervalConfig().intervalUnit == IntervalUnitEnum.Hour.getValue() && newTrackingConfig.getStatusIntervalConfig().interval > 1)
                    newTrackingConfig.getStatusIntervalConfig().interval = 1;
                if (newTrackingConfig.getReTrackIntervalConfig().intervalUnit == IntervalUnitEnum.Hour.getValue() && newTrackingConfig.getReTrackIntervalConfig().interval > 1)
                    newTrackingConfig.getReTrackIntervalConfig().interval = 1;

                // Saved to disk first, then passed through setTrackingConfig so the reschedule and
                // counter side effects run against the old values.
                newTrackingConfig.save(systemConfig.getConfigPath(), true, false);
                setTrackingConfig(newTrackingConfig);
            }
        }
        if (includeSync)
        {
            AmqSyncConfig newSyncConfig = new AmqSyncConfig();
            if (newSyncConfig.load(exportDir))
            {
                newSyncConfig.save(systemConfig.getConfigPath(), true, false);
                // The file is already saved when setSyncConfig runs. If the imported config lacks
                // a dealer number or master agent id, that call throws and the remaining parts are
                // not imported.
                setSyncConfig(newSyncConfig);
            }
        }
        if (includePreferredBrands)
        {
            PreferredBrands newPreferredBrands = new PreferredBrands();
            if (newPreferredBrands.load(exportDir))
            {
                newPreferredBrands.save(systemConfig.getConfigPath(), true, false);
                setPreferredBrands(newPreferredBrands);
            }
        }
        if (includeUpdate)
        {
            UpdateConfig newUpdateConfig = new UpdateConfig();
            if (newUpdateConfig.load(exportDir))
            {
                newUpdateConfig.save(systemConfig.getConfigPath(), true, false);
                setUpdateConfig(newUpdateConfig);
            }
        }
        if (includeScanConfig)
        {
            // Only selected scan fields are copied into the live network config: include group
            // ranges, notify new devices, scan interval, auto scan and local auto scan. IP ranges,
            // ports and all other settings stay as they are. The object is changed in place and
            // saved, and no change list is persisted.
            NetworkConfig newNetworkConfig = new NetworkConfig();
            if (newNetworkConfig.load(exportDir))
            {
                NetworkConfig cfg = getNetworkConfig();
                cfg.setIncludeGroupRanges(newNetworkConfig.isIncludeGroupRanges());
                cfg.setNotifyNewDevices(newNetworkConfig.isNotifyNewDevices());

                boolean reScheduleNetscan = false;
                if (!newNetworkConfig.getSystemScanIntervalConfig().equals(cfg.getSystemScanIntervalConfig()))
                {
                    reScheduleNetscan = true;
                    NetscanJobs.scanDevices.setTaskIntervalConfig(newNetworkConfig.getSystemScanIntervalConfig());
                }
                if (newNetworkConfig.isAutoScan() != cfg.isAutoScan())
                {
                    ScheduleManager.getInstance().getNetscanJobs();
                    reScheduleNetscan = true;
                }

                cfg.setSystemScanIntervalConfig(newNetworkConfig.getSystemScanIntervalConfig());
                cfg.setAutoScan(newNetworkConfig.isAutoScan());
                cfg.setAutoScanLocalAgent(newNetworkConfig.isAutoScanLocalAgent());
                cfg.save(systemConfig.getConfigPath(), true, false);
                if (reScheduleNetscan && ScheduleManager.getInstance().getRegularyJobs().isStarted())
                    ScheduleManager.getInstance().getNetscanJobs().reScheduleTasks();
            }
        }
        if (includeBackup)
        {
            BackupConfig newBackupConfig = new BackupConfig(systemConfig);
            String unc = newBackupConfig.getBackupUncPath();
            // The default UNC path of a fresh BackupConfig is remembered before loading. An export
            // written with a file: path cleared gets that default back instead of an empty path.
            if (newBackupConfig.load(exportDir))
            {
                if (StringUtils.isNullOrEmpty(newBackupConfig.getBackupUncPath()))
                    newBackupConfig.setBackupUncPath(unc);
                newBackupConfig.save(systemConfig.getConfigPath(), true, false);
                setBackupConfig(newBackupConfig);
            }
        }
        // Post-import steps: rebuild alert locations, remove the archive and temp folder, refresh
        // store ids, copy custom templates over the template tree, and flush the disk.
        AlertSetFixes.buildAlertLocations();
        PathUtils.delete(archive, false);
        PathUtils.delete(exportDir, true);
        AgentManager.getInstance().getStoreHandler(agentId).refreshStoreIds();

        restoreCustomTpls();
        PlatformUtils.flushDisk();

        LogManager.logger.getLog().info("finished loading config export for Agent: " + agentId + " ...");
        return response;
    }

    @Override
    public String loadConfigExport(String tempPath, String archive) throws Exception
    {
        // Imports every part the archive contains by passing true for all flags.
        return loadConfigExport(tempPath, archive, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true);
    }

    /**
     * Restores a full data export while the scheduler is stopped and both task locks are held.
     * Database content is copied into either a store described by the export's own database config
     * or the agent's current store. Alert sets, alert filters, custom templates and tickets are
     * copied, and all configs except systemConfig.xml are applied. The locks are freed in finally,
     * also on failure.
     */
    @Override
    public void loadDataExport(String tempPath, String archive) throws Exception
    {
        try
        {
            LogManager.logger.getLog().info("Start loading server data export for Agent: " + agentId + " ...");

            //
            // block tasks
            ScheduleManager.getInstance().stop(true);
            LockManager.getInstance().getUpstreamTaskLock();
            LockManager.getInstance().getDownstreamTaskLock();

            String exportDir = Files.createTempDirectory(Paths.get(tempPath), "dataExport").toAbsolutePath().toString();
            ZipUtils.unzipArchive(archive, exportDir, true);
            IAgentHandlers agentHandler = AgentManager.getInstance().getAgentHandlerHolder(agentId);

            //
            // prepare target database handling
            DatabaseConfig targetDbConfig = null;
            if (Files.exists(Paths.get(exportDir + "/config/databaseConfig.xml", ""), new LinkOption[] { LinkOption.NOFOLLOW_LINKS }))
            {
                //
                // point embedded stores of the export to the local paths
                targetDbConfig = new DatabaseConfig(systemConfig, Branding.agentSchemaName);
                targetDbConfig.load(exportDir + "/config");
                for (DataStoreConfig dConfig : targetDbConfig.getStoreConfigs())
                {
                    if (dConfig.isEmbedded())
                    {
                        dConfig.ddlPath = systemConfig.getDdlPath();
                        dConfig.path = systemConfig.getEmbeddedDbPath();
                        dConfig.logPath = systemConfig.getLogFilesPath();
                    }
                }
                targetDbConfig.save(exportDir + "/config", true, false);
            }

            //
            // prepare sourcedb, copy content to targetdb
            DatabaseConfig databaseConfig = new DatabaseConfig(agentHandler.getConfigHandler().getDatabaseConfig().getStoreConfig().catalog, exportDir, systemConfig.getDdlPath(), systemConfig.getLogFilesPath());
            AgentStore sourceStore = new AgentStore(databaseConfig.getStoreConfig(), agentId);
            sourceStore.openDatabase(null);
            AgentStore targetStore = null;

            if (targetDbConfig != null)
            {
                targetStore = new AgentStore(targetDbConfig.getStoreConfig(), agentId);
                targetStore.openDatabase(null);
            }
            else
                targetStore = agentHandler.getStoreHandler().getStore();
            try
            {
                StoreHandler.copyStore(sourceStore, targetStore, false, null);
            }
            finally
            {
                //
                // close sourceStore, and the targetStore opened here
                sourceStore.closeDatabase();
                // The target store is closed only when it was opened here. The agent's live store
                // stays open.
                if (targetDbConfig != null)
                    targetStore.closeDatabase();
            }

            //
            // copy alertsets and alert filters
            if (Files.exists(Paths.get(exportDir + "/alertsets", ""), new LinkOption[] { LinkOption.NOFOLLOW_LINKS }))
                FileUtils.copy(exportDir + "/alertsets", systemConfig.getAlertSetsPath(), false);
            if (Files.exists(Paths.get(exportDir + "/alertfilters", ""), new LinkOption[] { LinkOption.NOFOLLOW_LINKS }))
                FileUtils.copy(exportDir + "/alertfilters", systemConfig.getAlertFilterPath(), false);

            //
            // copy templates
            if (Files.exists(Paths.get(exportDir + "/customtpls", ""), new LinkOption[] { LinkOption.NOFOLLOW_LINKS }))
            {
                FileUtils.copy(exportDir + "/customtpls", systemConfig.getCustomTplPath(), false);
                // Custom templates go into both the custom and the active template trees, so they
                // take effect without a separate restoreCustomTpls call.
                FileUtils.copy(exportDir + "/customtpls", systemConfig.getTemplatePath(), false);
            }

            //
            // copy tickets
            if (Files.exists(Paths.get(exportDir + "/notifications", ""), new LinkOption[] { LinkOption.NOFOLLOW_LINKS }))
            {
                if (Files.exists(Paths.get(exportDir + "/notifications/tickets", ""), new LinkOption[] { LinkOption.NOFOLLOW_LINKS }))
                {
                    FileUtils.copy(exportDir + "/notifications/tickets", systemConfig.getTicketPath(), false);
                }
            }

            //
            // copy all configs except systemConfig.xml
            if (Files.exists(Paths.get(exportDir + "/config", ""), new LinkOption[] { LinkOption.NOFOLLOW_LINKS }))
            {
                // The exported systemConfig.xml is deleted before the copy, so the local
                // systemConfig file, which holds the path layout, survives.
                if (Files.exists(Paths.get(exportDir + "/config/systemConfig.xml", ""), new LinkOption[] { LinkOption.NOFOLLOW_LINKS }))
                    FileUtils.delete(exportDir + "/config/systemConfig.xml");
                FileUtils.copy(exportDir + "/config", systemConfig.getConfigPath(), false);
                // init() replaces every config object except systemConfig and agentConfig, and
                // loadConfig refills them from the copied files. References handed out before this
                // call still point to the old objects.
                init();
                loadConfig();
                //
                // reset macAddress
                agentConfig.setMacAddress("");
                agentConfig.save(systemConfig.getConfigPath(), true, true, false);
            }

            PathUtils.delete(archive, false);
            PathUtils.delete(exportDir, true);

            LogManager.logger.getLog().info("Finished loading server data export for Agent: " + agentId + " ...");
        }
        finally
        {
            //
            // unblock tasks
            LockManager.getInstance().freeUpstreamTaskLock();
            LockManager.getInstance().freeDownstreamTaskLock();
        }
    }

    /**
     * Reads start and end IPs from an uploaded xlsx file, or from CSV for any other extension,
     * using the IpRangeList import definition in the template folder. The header must match the
     * definition. A non-empty, non-zero groupId replaces that device group's ranges and persists
     * the group. Otherwise the ranges of the network config are replaced and saved. The result
     * counts one printDevices per range read.
     */
    @Override
    public ScanResult importIpRangeList(InputStream stream, String fileName, String groupId) throws Exception
    {
        LogManager.logger.getLog().info("Start importing ip range list for Agent: " + agentId + " ...");
        String defFile = "/import/IpRangeList.xml";
        ScanResult res = new ScanResult(0, 0, 0);

        FieldRenderer renderer;
        if (PathUtils.getFileExtension(fileName).equals("xlsx"))
            renderer = XLSFile.loadDefinition(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTemplatePath() + defFile);
        else
            renderer = CSVFile.loadDefinition(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTemplatePath() + defFile);

        ((IORenderer) renderer).openIn(stream);
        ((IORenderer) renderer).readHeader();
        if (!((FieldReader) renderer).matchesDefinition())
        {
            throw new Exception("Invalid input format");
        }
        DeviceGroup group = null;
        if (!StringUtils.isNullOrEmptyOrZero(groupId))
        {
            group = AgentManager.getInstance().getDeviceHandler(agentId).getDeviceGroups().getById(groupId);
            if (group == null)
                throw new Exception("Unknown Device Group");
            // The list is cleared before reading, so the import replaces ranges rather than
            // merging. A read failure partway leaves the group in memory with only the rows read
            // so far, and the group is not persisted.
            group.ipRanges.clear();
            while (((IORenderer) renderer).readLine())
            {
                IpRange range = new IpRange(((FieldReader) renderer).getFieldBySourceName("ipRangeStart").get(), ((FieldReader) renderer).getFieldBySourceName("ipRangeEnd").get());
                range.groupId = groupId;
                // Imported ranges are given an empty range id.
                range.rangeId = "";
                group.ipRanges.add(range);
                res.printDevices++;
            }
            group.updateTimestamp();
            AgentManager.getInstance().getStoreHandler(agentId).persistDeviceGroup(group);
        }
        else
        {
            networkConfig.getIpRanges().clear();
            while (((IORenderer) renderer).readLine())
            {
                IpRange range = new IpRange(((FieldReader) renderer).getFieldBySourceName("ipRangeStart").get(), ((FieldReader) renderer).getFieldBySourceName("ipRangeEnd").get());
                range.rangeId = "";
                networkConfig.getIpRanges().add(range);
                res.printDevices++;
            }
            networkConfig.save(systemConfig.getConfigPath(), true, true);
        }
        while (((IORenderer) renderer).readLine())
        {
            IpRange range = new IpRange(((FieldReader) renderer).getFieldBySourceName("ipRangeStart").get(), ((FieldReader) renderer).getFieldBySourceName("ipRangeEnd").get());
            networkConfig.getIpRanges().add(range);
            res.printDevices++;
        }
        networkConfig.save(systemConfig.getConfigPath(), true, true);
        LogManager.logger.getLog().info("Finished importing ip range list for Agent: " + agentId + " ...");
        return res;
    }

    /**
     * Writes the ranges of the given device group, or of the network config when groupId is empty
     * or zero, as one line each with the start and end IP. It uses the IpRangeList definition
     * loaded through the notification handler. An unknown group throws after the output has been
     * opened.
     */
    @Override
    public void exportIpRangeList(OutputStream stream, Map<String, Object> filters, String name, RenderType renderType, String groupId) throws Exception
    {
        LogManager.logger.getLog().info("Start exporting ip range list for Agent: " + agentId + " ...");
        String defFile = "../import/IpRangeList";

        FieldRenderer outFile = AgentManager.getInstance().getNotificationHandler(agentId).loadRendererTemplate(defFile, "", renderType);

        outFile.setReportName(name);

        ((IORenderer) outFile).openOut(stream);
        if (!StringUtils.isNullOrEmptyOrZero(groupId))
        {
            DeviceGroup group = AgentManager.getInstance().getDeviceHandler(agentId).getDeviceGroups().getById(groupId);
            if (group == null)
                throw new Exception("Unknown Device Group");
            for (IpRange range : group.ipRanges)
            {
                outFile.clearFieldValues();
                outFile.setFieldValueBySourceName("ipRangeStart", range.fromIp);
                outFile.setFieldValueBySourceName("ipRangeEnd", range.toIp);
                ((IORenderer) outFile).renderLine();
            }
        }
        else
        {
            for (IpRange range : networkConfig.getIpRanges())
            {
                outFile.clearFieldValues();
                outFile.setFieldValueBySourceName("ipRangeStart", range.fromIp);
                outFile.setFieldValueBySourceName("ipRangeEnd", range.toIp);
                ((IORenderer) outFile).renderLine();
            }
        }
        ((IORenderer) outFile).closeOut();
        LogManager.logger.getLog().info("Finished exporting ip range list for Agent: " + agentId + " ...");
    }

    @Override
    public AmqSyncConfig getSyncConfig()
    {
        return syncConfig;
    }

    @Override
    public void setSyncConfig(AmqSyncConfig syncConfig) throws Exception
    {
        setSyncConfig(syncConfig, false);
    }

    /**
     * With override the object is replaced without checks. Otherwise the new config must have both
     * a dealer number and a master agent id. If either is missing, the config is still stored when
     * it differs from the current one, and then LoggedException is thrown. Log sync is initialized
     * when sync is enabled and no log sync exists yet.
     */
    @Override
    public void setSyncConfig(AmqSyncConfig syncConfig, boolean override) throws Exception
    {
        if (override)
            this.syncConfig = syncConfig;
        else
        {
            //
            // check init conditions
            if (StringUtils.isNullOrEmpty(syncConfig.getDealerNo()) || StringUtils.isNullOrEmpty(syncConfig.getMasterAgentId()))
            {
                LogManager.logger.getLog().warning("DealerNo or MasterAgentId not set. Unable to initialize PelsaVel Sync handling");
                if (!this.syncConfig.equals(syncConfig))
                    this.syncConfig = syncConfig;
                throw new LoggedException(
                        "DealerNo or MasterAgentId not set. Unable to initialize PelsaVel Sync handling");
            }
            if (syncConfig.isSyncEnabled() && LogManager.logger.getLogSync() == null)
                LogManager.logger.initLogSync();

            // Only a config that differs from the current one clears the stored sync times and
            // rebuilds the AMQ connection with a fresh AmqConfig. An equal config changes nothing.
            if (!this.syncConfig.equals(syncConfig))
            {
                this.syncConfig = syncConfig;
                //
                // reset sync times and re-init the AMQ connection
                PelsaVelSyncHandler.getInstance(agentId).clearSyncTimes();
                AmqManager.reinitInstance(agentId, new AmqConfig());
            }
        }
    }
}
