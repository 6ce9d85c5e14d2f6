/*
 * Scheduler that registers two tracking tasks, one for counters and levels and one for device
 * status, for the current agent. It publishes them in static fields, so constructing another
 * instance overwrites them. start and stop delegate to the base scheduler and log afterwards. The
 * static lastUpdate date is read and written only through class-synchronized accessors.
 */
package components.pelsavel.schedulers;

import components.base.log.LogManager;
import components.common.scheduler.BaseScheduler;
import components.common.scheduler.Task;
import components.core.error.AgentErrorHandler;
import components.core.manager.ConfigManager;
import components.pelsavel.schedulers.tasks.TrackDeviceCounterAndLevel;
import components.pelsavel.schedulers.tasks.TrackDeviceStatus;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.logging.Logger;

public class DeviceTracking extends BaseScheduler {
	
	private static Date lastUpdate;
	
	public static synchronized Date getLastUpdate() {
		return lastUpdate;
	}

	public static synchronized void setLastUpdate(Date lastUpdate) {
		DeviceTracking.lastUpdate = lastUpdate;
	}

	public static Task trackDeviceCounterAndLevel;
	public static Task trackDeviceStatus;
	
	public DeviceTracking(Logger log) {
		super(log, "DeviceTracking");
		try {
			// If this add throws, trackDeviceStatus is never added and stays at its previous
			// value. The reflection exceptions are passed to AgentErrorHandler instead of failing
			// the constructor.
			trackDeviceCounterAndLevel = add(new TrackDeviceCounterAndLevel(ConfigManager.getCurrentConfig().getAgentId(), null));
			trackDeviceStatus = add(new TrackDeviceStatus(ConfigManager.getCurrentConfig().getAgentId(), null));
		} catch (InstantiationException | IllegalAccessException
				| NoSuchMethodException | SecurityException
				| IllegalArgumentException | InvocationTargetException e) {
			AgentErrorHandler.handleException(e);
		}
	}

	@Override
	public void start() throws InstantiationException, IllegalAccessException,
			NoSuchMethodException, SecurityException,
			IllegalArgumentException, InvocationTargetException {
		// The message is logged only if the base start returns without throwing.
		super.start();
		LogManager.logger.getLog().info("Device Tracking Scheduler started.");
	}

	@Override
	public void stop(boolean wait) {
		super.stop(wait);
		LogManager.logger.getLog().info("Device Tracking Scheduler stopped.");
	}

}
