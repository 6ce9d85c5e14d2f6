/*
 * Runs the scheduled network scan while auto scan is enabled. It first rescans managed devices
 * whose type is still unknown and persists them. It then scans using settings built from the
 * network config, optionally widened with every device group's IP ranges. During a run it holds
 * its task lock and the shared RegularyJobs.lock, and each new last-run time is saved into the
 * tasks-run record on disk.
 */
package components.pelsavel.schedulers.tasks;

import components.base.log.LogManager;
import components.common.scheduler.Task;
import components.common.scheduler.TaskIntervalConfig;
import components.core.device.DeviceGroup;
import components.core.device.IpRange;
import components.core.device.NetworkDevice;
import components.core.device.enums.DeviceTypes;
import components.core.device.list.DeviceList;
import components.core.error.AgentErrorHandler;
import components.core.manager.LockManager;
import components.core.manager.NetworkManager;
import components.core.netscan.ScanResult;
import components.core.netscan.ScanSettings;
import components.pelsavel.manager.AgentManager;
import components.pelsavel.schedulers.RegularyJobs;

import java.util.Date;

public class ScanDevices extends Task {

    public ScanDevices(String agentId) {
        super(agentId);
        this.setStaledHours(5);
        // If the scan's run minute equals the tracking task's run minute, the scan moves one
        // minute later and wraps at 60, so 59 becomes 0. This edits the shared network config
        // object itself, before it is handed to setTaskIntervalConfig.
        if (AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getSystemScanIntervalConfig().runMinute == AgentManager.getInstance().getConfigHandler(id).getTrackingConfig()
                .getTrackIntervalConfig().runMinute) {
            AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getSystemScanIntervalConfig().runMinute++;
            if (AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getSystemScanIntervalConfig().runMinute >= 60)
                AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getSystemScanIntervalConfig().runMinute -= 60;
        }
        this.setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getSystemScanIntervalConfig());
    }

    /**
     * Sets up the task exactly like the one-argument constructor and does not read the extra
     * argument.
     */
    public ScanDevices(String agentId, Object dummy) {
        super(agentId);
        this.setStaledHours(5);
        if (AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getSystemScanIntervalConfig().runMinute == AgentManager.getInstance().getConfigHandler(id).getTrackingConfig()
                .getTrackIntervalConfig().runMinute) {
            AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getSystemScanIntervalConfig().runMinute++;
            if (AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getSystemScanIntervalConfig().runMinute >= 60)
                AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getSystemScanIntervalConfig().runMinute -= 60;
        }
        this.setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getSystemScanIntervalConfig());
    }

    @Override
    public synchronized void setTaskIntervalConfig(TaskIntervalConfig taskIntervalConfig) {
        super.setTaskIntervalConfig(taskIntervalConfig);
        LogManager.logger.getLogScheduler().info(String.format("Task: %s is using interval configuration: %s", this.getClass().getSimpleName(), taskIntervalConfig.toString()));
    }

    @Override
    public synchronized boolean isEnabled() {
        // Reads autoScan from the config on every call instead of a stored flag, so the task
        // follows the current setting.
        return AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().isAutoScan();
    }

    @Override
    public boolean runTask() {
        try {
            if (!getTaskLock().tryLock()) {
                return true;
            }
            // The setting is checked again here in case the run is triggered while auto scan is
            // off. The skip still reports true.
            if (!AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().isAutoScan())
                return true;

            // Taken after the task lock and waits until free. Because the lock is static on
            // RegularyJobs, the scan waits for any other holder of that lock.
            RegularyJobs.lock.lock();
            updateUnscannedDevices();

            ScanSettings scanSettings = new ScanSettings(AgentManager.getInstance().getConfigHandler(id).getNetworkConfig());
            scanSettings.auto = true;

            // Adds a group range only when getByRange finds no equal range. A range that is
            // already configured, or shared by two groups, is therefore listed once.
            if (scanSettings.includeGroupRanges) {
                for (DeviceGroup group : AgentManager.getInstance().getDeviceHandler(id).getDeviceGroups()) {
                    for (IpRange range : group.ipRanges) {
                        if (scanSettings.ipRanges.getByRange(range) == null)
                            scanSettings.ipRanges.add(range);
                    }
                }
            }

            ScanResult scanResult = NetworkManager.getInstance().scanForDevices(scanSettings);
            // A nonzero result code reports failure, and the finally block still releases both
            // locks.
            if (scanResult.resultCode != 0)
                return false;
        } catch (Exception e) {
            AgentErrorHandler.handleException(e);
            return false;
        } finally {
            // Both locks are released only when held, so the returns taken before lock() do not
            // try to unlock.
            if (RegularyJobs.lock.isHeldByCurrentThread()) {
                RegularyJobs.lock.unlock();
            }
            if (getTaskLock().isHeldByCurrentThread()) {
                getTaskLock().unlock();
            }
        }
        return true;
    }

    @Override
    public synchronized void setLastRun(Date lastRun) {
        super.setLastRun(lastRun);
        // put last device scan time to tasksRunned
        AgentManager.getInstance().getConfigHandler(id).getTasksRunned().setLastDeviceScan(super.getLastRun());
        try {
            // save to disk
            AgentManager.getInstance().getConfigHandler(id).getTasksRunned().save(AgentManager.getInstance().getConfigHandler(id).getConfigPath(), true, true);
        } catch (Exception e) {
            AgentErrorHandler.handleException(e);
        }
    }

    private void updateUnscannedDevices() throws Exception {
        // When the scan lock is held, unknown-type devices are left for a later run.
        if (LockManager.getInstance().isScanLocked())
            return;
        DeviceList unscannedDevices = new DeviceList();
        // Unknown-type devices are collected into a separate list under the managed list's read
        // lock. The lock is released before the slow network scan, and each scanned device is then
        // persisted in full.
        AgentManager.getInstance().getDeviceHandler(id).getManagedDevices().getReadLock();
        try {
            // get all devices not scanned
            for (NetworkDevice d : AgentManager.getInstance().getDeviceHandler(id).getManagedDevices()) {
                if (d.deviceType == DeviceTypes.Unknown.getValue())
                    unscannedDevices.add(d);
            }
        } finally {
            AgentManager.getInstance().getDeviceHandler(id).getManagedDevices().releaseReadLock();
        }
        // scan devices with unknown type
        if (unscannedDevices.count() > 0) {
            NetworkManager.getInstance().scanDeviceList(unscannedDevices, "");
            // update devices in db
            for (NetworkDevice d : unscannedDevices) {
                AgentManager.getInstance().getStoreHandler(id).persistDeviceFull(d);
            }
        }
    }

}
