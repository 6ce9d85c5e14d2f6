package components.pelsavel.schedulers.tasks;

import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.common.scheduler.Task;
import components.common.scheduler.TaskIntervalConfig;
import components.core.device.NetworkDevice;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.DeviceList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.manager.LockManager;
import components.core.snmp.injector.SnmpDataInjector;
import components.pelsavel.manager.AgentManager;
import components.pelsavel.sync.PelsaVelSyncHandler;

/**
 * Periodic task that fetches device status, persists it, then syncs. runTask returns true on every
 * path, including skips.
 */
public class TrackDeviceStatus extends Task {

    public TrackDeviceStatus(final String agentId) {
        super(agentId);

        // runAtStart is set on the config object before it is passed on, so the task runs at
        // scheduler start.
        AgentManager.getInstance().getConfigHandler(id).getTrackingConfig().getStatusIntervalConfig().runAtStart = true;
        this.setTaskIntervalConfigInt(AgentManager.getInstance().getConfigHandler(id).getTrackingConfig().getStatusIntervalConfig());
    }

    /**
     * The second argument is ignored; unlike the other constructor, this one goes through the
     * overridden setter below, which logs the interval config.
     */
    public TrackDeviceStatus(final String agentId, Object dummy) {
        super(agentId);
        AgentManager.getInstance().getConfigHandler(id).getTrackingConfig().getStatusIntervalConfig().runAtStart = true;
        this.setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(id).getTrackingConfig().getStatusIntervalConfig());
    }

    @Override
    public synchronized void setTaskIntervalConfig(final TaskIntervalConfig taskIntervalConfig) {
		super.setTaskIntervalConfig(taskIntervalConfig);
		LogManager.logger.getLogScheduler().info(String.format("Task: %s is using interval configuration: %s", this.getClass().getSimpleName(), taskIntervalConfig.toString()));
	}

    public boolean runTask() {
        try {
            // don't run when skip track completely is selected
            // don't run when snmp emulation is running
            if (RuntimeUtils.getInstance().skipTrack || SnmpDataInjector.injectorEnabled) {
                return true;
            }
            // If another thread is still running this task it holds the lock, so this run is
            // skipped, not queued.
            if (!this.getTaskLock().tryLock())
                return true;
            LockManager.getInstance().getTrackTaskLock();

            // Create result list
            DeviceList procList = new DeviceList();

            // Fetch cached devices
            if (AgentManager.getInstance().getDeviceHandler(id).getManagedDevices().count() <= 0)
                return true;

            // create device list and update only printer status on devices if usesLicenses
            try {
                // Held for the whole loop and released in the finally below, even if the loop
                // throws.
                AgentManager.getInstance().getDeviceHandler(id).getManagedDevices().getReadLock();
                // Licensed printers and scanners are added only when setStatusUpdateOptions
                // returns true. Every other device is added only while its NotScanned bit is set
                // and setDeviceAddOptions returns true.
                for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(id).getManagedDevices()) {
                    // fetch a list of all devices we manage in memory
				    // if device is scanner or printer then check status update options and
                    // add it to the list if it needs to be updated
                    if ((device.isPrinter() || device.isScanner()) && device.useLicense) {
                        if (NetworkDevice.setStatusUpdateOptions(device)) {
                            procList.add(device);
                            continue;
                        }
                    } else {
                        if ((device.trackingWarningFlags & TrackingWarningFlags.NotScanned.getValue()) > 0) {
                            // device is not scanned so let's add it with update options
                            if (NetworkDevice.setDeviceAddOptions(device)) {
                                procList.add(device);
                            }
                            continue;
                        }
                    }
                }
            } finally { 
                AgentManager.getInstance().getDeviceHandler(id).getManagedDevices().releaseReadLock();
            }

            // Fetch devices with weights determining what data to fetch
            if (procList.count() > 0) {
                // When the fetch returns false nothing is persisted, but the run still goes on to
                // the sync steps.
                if (AgentManager.getInstance().getDeviceHandler(id).fetchDeviceData(procList, "Device Status update")) {
                    LogHandler.getHandler(LogManager.logger).logSnmp.info("Persisting fetched devices data");
                    // process fetched data with information about what to save
                    for (NetworkDevice device : procList) {
                        // Caught per device so one failure does not stop the rest from being
                        // persisted.
                        try {
                            // True if any of the four tray options is set.
                            boolean persistTrays = device.updateOptions.inputtrayLevels |
                                    device.updateOptions.outputtrayLevels |
                                    device.updateOptions.inputTrays |
                                    device.updateOptions.outputTrays;
                            // fetched device persist to data store
                                if (device.updateOptions.type && !device.deleted) {
                                    // the base information might have changed such as hostname so let's store the full device
                                    // as well
                                    AgentManager.getInstance().getStoreHandler(id).persistDeviceFull(device);
                                    // Same call as the else branch. A changed type on a device not
                                    // marked deleted only adds the full store above.
                                    AgentManager.getInstance().getDeviceHandler(id).persistFetchedDeviceData(device, true, true,
                                        persistTrays, device.updateOptions.coverStatus, device.updateOptions.alerts,
                                        device.updateOptions.console, device.updateOptions.status);
                                } else {
                                    AgentManager.getInstance().getDeviceHandler(id).persistFetchedDeviceData(device, true, true,
                                        persistTrays, device.updateOptions.coverStatus, device.updateOptions.alerts,
                                        device.updateOptions.console, device.updateOptions.status);
                                }
                        } catch (final Exception e) {
                            AgentErrorHandler.handleException(e, device);
                        }
                    }
                    LogHandler.getHandler(LogManager.logger).logSnmp.info("Finished persisting fetched device data");
                }
            }
            //if we can't sync, leave here
            if (!AgentManager.getInstance().getConfigHandler(id).getSyncConfig().isSyncEnabled()) {
                return true;
            }

            // Get skipSync option, if true leave
            if (RuntimeUtils.getInstance().skipSync) {
                return true;
            }

            // skip the sync while an upstream task holds the lock
            if (LockManager.getInstance().isUpstreamTaskLocked()) {
                LogManager.logger.getLogSync().warning("Skipping Status Sync because UpStreamTask is locked");
                return true;
            }

            // Upstream then downstream, the same relative order UpdateCheck takes them after the
            // track lock.
            LockManager.getInstance().getUpstreamTaskLock();
            LockManager.getInstance().getDownstreamTaskLock();

            //run the sync routine to send data.
            PelsaVelSyncHandler syncHandler = PelsaVelSyncHandler.getInstance(id);
            syncHandler.sendSyncData(false, false);

        } catch (final Exception e) {
            AgentErrorHandler.handleException(e);
        } finally {
            LockManager.getInstance().freeDownstreamTaskLock();
            LockManager.getInstance().freeUpstreamTaskLock();
            LockManager.getInstance().freeTrackTaskLock();
            // Returns before or at tryLock reach this finally without owning the task lock, so
            // unlock only when held.
            if (this.getTaskLock().isHeldByCurrentThread()) {
                this.getTaskLock().unlock();
            }
        }
        return true;
    }

}
