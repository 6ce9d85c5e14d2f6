/*
 * Polls managed devices for toner levels, counters, trays and related data, and persists what was
 * fetched. When not a sub-agent it then checks global contingents. If sync is enabled and not
 * skipped, it finally sends sync data upstream. A run is skipped when another run holds the task
 * lock, when tracking is skipped at runtime, or when the SNMP data injector is on. Its finally
 * block clears the scheduler's long-task flag and frees a fixed set of LockManager locks on every
 * exit.
 */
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
import components.pelsavel.schedulers.DeviceTracking;
import components.pelsavel.sync.PelsaVelSyncHandler;

import java.util.Date;

public class TrackDeviceCounterAndLevel extends Task {

    public long syncWaitTime = 60000; // 60sek

    public Object syncLock = new Object();

    public TrackDeviceCounterAndLevel(String agentId) {
        super(agentId);
        // Sets runAtStart to true on the shared tracking interval config object before it is
        // handed to the task.
        AgentManager.getInstance().getConfigHandler(id).getTrackingConfig().getTrackIntervalConfig().runAtStart = true;
        // Calls setTaskIntervalConfigInt instead of the logging override below, which the
        // two-argument constructor calls.
        this.setTaskIntervalConfigInt(AgentManager.getInstance().getConfigHandler(id).getTrackingConfig().getTrackIntervalConfig());
    }

    public TrackDeviceCounterAndLevel(String agentId, Object dummy) {
        super(agentId);
        AgentManager.getInstance().getConfigHandler(id).getTrackingConfig().getTrackIntervalConfig().runAtStart = true;
        this.setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(id).getTrackingConfig().getTrackIntervalConfig());
    }

    @Override
    public synchronized void setTaskIntervalConfig(TaskIntervalConfig taskIntervalConfig) {
        super.setTaskIntervalConfig(taskIntervalConfig);
        LogManager.logger.getLogScheduler().info(String.format("Task: %s is using interval configuration: %s", this.getClass().getSimpleName(), taskIntervalConfig.toString()));
    }

    @Override
    public boolean runTask() {
        try {
            if (!getTaskLock().tryLock()) {
                return true;
            }
            // This skip happens before the track lock is taken. The finally block still runs its
            // full list of frees.
            if (RuntimeUtils.getInstance().skipTrack || SnmpDataInjector.injectorEnabled) {
                return true;
            }
            // The track lock is taken here and freed in the finally block together with the other
            // LockManager locks.
            LockManager.getInstance().getTrackTaskLock();
            // initials
            DeviceList procList = new DeviceList();

            // get all devices to fetch data online
            if (AgentManager.getInstance().getDeviceHandler(id).getManagedDevices().count() > 0) {
                // get managed devices list
                try {
                    AgentManager.getInstance().getDeviceHandler(id).getManagedDevices().getReadLock();
                    for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(id).getManagedDevices()) {
                        // A device that is neither a printer nor a scanner, or that does not use a
                        // license, is queued only when its NotScanned bit is set and
                        // setDeviceAddOptions accepts it. A licensed printer or scanner is queued
                        // when setUpdateOptions accepts it.
                        if ((!device.isPrinter() && !device.isScanner()) || !device.useLicense) {
                            if ((device.trackingWarningFlags & TrackingWarningFlags.NotScanned.getValue()) > 0) {
                                if (NetworkDevice.setDeviceAddOptions(device)) {
                                    procList.add(device);
                                }
                            }
                            continue;
                        }
                        if (NetworkDevice.setUpdateOptions(device)) {
                            procList.add(device);
                        }
                    }
                } finally {
                    // The read lock is released before the SNMP fetch, so the slow network work
                    // runs without it.
                    AgentManager.getInstance().getDeviceHandler(id).getManagedDevices().releaseReadLock();
                }
                // update devices
                if (procList.count() > 0) {
                    // store last update time
                    DeviceTracking.setLastUpdate(new Date());
                    // fetch data from snmp
                    if (AgentManager.getInstance().getDeviceHandler(id).fetchDeviceData(procList, "Toner and Counters update")) {

                        ////////////////////////////////////
                        // persist data to database
                        ////////////////////////////////////
                        LogHandler.getHandler(LogManager.logger).logSnmp.info("Persisting fetched devices data");

                        // Each device is persisted on its own. An exception is reported with that
                        // device and the loop moves on, so one bad device does not stop the
                        // others.
                        for (NetworkDevice device : procList) {
                            // persistTrays joins the four tray flags with |, which on booleans
                            // gives the same result as ||.
                            try {
                                // persist trays if any tray data was updated
                                boolean persistTrays = (device.updateOptions.inputtrayLevels | device.updateOptions.outputtrayLevels | device.updateOptions.inputTrays | device.updateOptions.outputTrays);

                                // if the device type was updated, persist the full device first
                                if (device.updateOptions.type && !device.deleted) {
                                    // update all static device data
                                    AgentManager.getInstance().getStoreHandler(id).persistDeviceFull(device);
                                    // A device whose type changed and that is not deleted first
                                    // gets a full persist. It then gets the same fetched-data
                                    // persist as the else branch.
                                    AgentManager.getInstance().getDeviceHandler(id).persistFetchedDeviceData(device, device.updateOptions.tonerLevels, device.updateOptions.counters,
                                            persistTrays, device.updateOptions.coverStatus,
                                            device.updateOptions.alerts,
                                            device.updateOptions.console,
                                            device.updateOptions.status);
                                } else {
                                    // update device data if updated
                                    AgentManager.getInstance().getDeviceHandler(id).persistFetchedDeviceData(device, device.updateOptions.tonerLevels, device.updateOptions.counters,
                                            persistTrays, device.updateOptions.coverStatus,
                                            device.updateOptions.alerts,
                                            device.updateOptions.console,
                                            device.updateOptions.status);
                                }
                            } catch (Exception e) {
                                AgentErrorHandler.handleException(e, device);
                            }
                        }
                        // check global contingents on pelsavel
                        if (!AgentManager.getInstance().isSubAgent()) {
                            // Only the main agent checks global contingents, and only after a
                            // successful fetch.
                            AgentManager.getInstance().getNotificationHandler(id).checkGlobalContingents();
                        }
                        LogHandler.getHandler(LogManager.logger).logSnmp.info("Finished persisting fetched device data");
                    }
                }
            }
            ///////////////////////////////////
            // sync data with upstream server
            ///////////////////////////////////
            // check if sync is enabled
            if (!AgentManager.getInstance().getConfigHandler(id).getSyncConfig().isSyncEnabled()) {
                // Disabled sync, or skipSync set at runtime, ends the run with true once tracking
                // is done.
                return true;
            }
            // check if sync at tracking is disabled
            if (RuntimeUtils.getInstance().skipSync) {
                return true;
            }
            // check if instance of UpStream task is locked
            if (!LockManager.getInstance().isUpstreamTaskLocked()) {
                // lock UpStream tasks
                LockManager.getInstance().getUpstreamTaskLock();
                // lock DownStream tasks
                LockManager.getInstance().getDownstreamTaskLock();
                // sync data
                PelsaVelSyncHandler syncHandler = PelsaVelSyncHandler.getInstance(id);
                // The upstream and downstream locks are taken before sending and are freed in
                // finally. If the upstream lock is already held, a warning is logged and the run
                // reaches the final return true.
                syncHandler.sendSyncData(false, false);
                return true;
            } else {
                // log info to system log
                LogManager.logger.getLogSync().warning("Skipping Sync because UpStreamTask is locked");
            }
        } catch (Exception e) {
            AgentErrorHandler.handleException(e);
            // Exceptions, a failed fetch and skipped syncs all report true, so this task never
            // returns false.
            return true;
        } finally {
            // Runs on every exit, including the early returns. It clears the long-task flag and
            // frees the counter, notification, scan, downstream, upstream and track locks. It then
            // unlocks the task lock, but only when this thread holds it.
            getScheduler().setExecutingLongTask(false);
            LockManager.getInstance().freeCounterTaskLock();
            LockManager.getInstance().freeNotificationTaskLock();
            LockManager.getInstance().freeScanLock();
            // free DownStream and UpStream tasks
            LockManager.getInstance().freeDownstreamTaskLock();
            LockManager.getInstance().freeUpstreamTaskLock();
            LockManager.getInstance().freeTrackTaskLock();
            if (getTaskLock().isHeldByCurrentThread()) {
                getTaskLock().unlock();
            }
        }
        return true;
    }

}
