package components.core.localagent;

import components.base.log.LogManager;
import components.core.device.DeviceUpdateOptions;
import components.core.device.NetworkDevice;
import components.core.error.AgentErrorHandler;
import components.core.manager.LockManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Asks the local agents on the given devices (PCs) in parallel for their printers and updates those devices;
 * the caller holds the local agent lock until it frees it after waitFinished
 */
public class LocalAgentDeviceUpdater {

    private static final AtomicInteger jobIds = new AtomicInteger(1);

    private final LocalAgentCore core;
    private final List<Future<?>> jobs = new ArrayList<>();
    private ExecutorService executor;

    public LocalAgentDeviceUpdater(LocalAgentCore core) {
        this.core = core;
    }

    public int updateDevices(List<NetworkDevice> devices, DeviceUpdateOptions updateOptions, String jobName, int numberOfThreads) throws InterruptedException {
        int id = jobIds.getAndIncrement();
        LockManager.getInstance().getLocalAgentLock();
        LogManager.logger.getLog().info("Starting " + jobName + ": JobId: " + id + " for " + devices.size() + " devices");
        executor = Executors.newFixedThreadPool(Math.max(1, Math.min(numberOfThreads > 0 ? numberOfThreads : 16, Math.max(1, devices.size()))));
        for (NetworkDevice device : devices) {
            if (updateOptions != null)
                device.updateOptions = updateOptions;
            jobs.add(executor.submit(() -> update(device)));
        }
        executor.shutdown();
        return id;
    }

    private void update(NetworkDevice device) {
        LocalAgentRequest request = core.getNewRequest(device);
        try {
            if (core.connectAgent(device, request, false) && core.identifyDevice(device, request))
                core.updateLocalDevice(device, request, false, null);
        } catch (java.net.ConnectException | java.net.SocketTimeoutException e) {
            // no local agent on this device
        } catch (Exception e) {
            AgentErrorHandler.handleException(e, device);
        } finally {
            request.closeSession();
        }
    }

    public void waitFinished() throws InterruptedException {
        for (Future<?> job : jobs) {
            try {
                job.get();
            } catch (java.util.concurrent.ExecutionException e) {
                AgentErrorHandler.handleException(e);
            }
        }
    }
}
