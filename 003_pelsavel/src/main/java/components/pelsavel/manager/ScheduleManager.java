/*
 * Holds a single set of three schedulers that share the scheduler logger and are all registered
 * with one TaskWatchDog. initInstance must run before getInstance returns anything but null, and
 * it needs the current core config to be loaded. start and stop act on the watchdog and all three
 * schedulers together.
 */
package components.pelsavel.manager;

import components.base.log.LogManager;
import components.common.scheduler.TaskWatchDog;
import components.core.handler.LogHandler;
import components.pelsavel.schedulers.DeviceTracking;
import components.pelsavel.schedulers.NetscanJobs;
import components.pelsavel.schedulers.RegularyJobs;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;

/**
 * Manage schedulers for Thin agent
 */
public class ScheduleManager {


	private static ScheduleManager instance;

	private TaskWatchDog watchDog = null;

	private DeviceTracking deviceTracking = null;
	private RegularyJobs regularyJobs = null;

	private NetscanJobs netscanJobs = null;

	/**
	 * Level.parse throws IllegalArgumentException if the configured scheduler level name is not a
	 * valid level.
	 */
	private ScheduleManager() {

		//Check is logging for scheduler active
		if (Level.parse(components.core.manager.ConfigManager.getCurrentConfig().getSystemConfig().getLogLevelScheduler()) != Level.OFF) {
			// The scheduler log is opened only when the level is not OFF, yet the schedulers below
			// still receive getLogScheduler either way.
			LogHandler.getHandler(LogManager.logger).initLogScheduler();
		}

		deviceTracking = new DeviceTracking(
				LogHandler.getHandler(LogManager.logger).getLogScheduler());

		regularyJobs = new RegularyJobs(
				LogHandler.getHandler(LogManager.logger).getLogScheduler());

		netscanJobs = new NetscanJobs(
				LogHandler.getHandler(LogManager.logger).getLogScheduler());

		// The watchdog gets all three schedulers before any of them is started.
		watchDog = new TaskWatchDog();
		watchDog.addScheduler(regularyJobs);
		watchDog.addScheduler(netscanJobs);
		watchDog.addScheduler(deviceTracking);

	}

	/**
	 * Does nothing if an instance already exists, so the last-run value below is seeded once per
	 * instance from the config's recorded last device scan.
	 */
	public static void initInstance() throws Exception {
		if (instance == null) {
			instance = new ScheduleManager();
			NetscanJobs.scanDevices.setLastRun(components.core.manager.ConfigManager.getCurrentConfig().getTasksRunned().getLastDeviceScan());
		}
	}

	/**
	 * Closes the scheduler log before discarding the instance, so the new constructor can open it
	 * again under the current log level.
	 */
	public static void reinitInstance() throws Exception {
		LogHandler.getHandler(LogManager.logger).closeLogScheduler();
		instance = null;
		initInstance();
	}

	public static ScheduleManager getInstance() {
		return instance;
	}



	/**
	 * @return the deviceTracking
	 */
	public synchronized DeviceTracking getDeviceTracking() {
		return deviceTracking;
	}

	/**
	 * @return the regularyJobs
	 */
	public synchronized RegularyJobs getRegularyJobs() {
		return regularyJobs;
	}


	/**
	 * @return the netscanJobs
	 */
	public synchronized NetscanJobs getNetscanJobs() {
		return netscanJobs;
	}

	/**
	 * The watchdog is started before the schedulers it watches, and device tracking starts last.
	 */
	public synchronized void start() throws InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException, IllegalArgumentException, InvocationTargetException {

		watchDog.start();

		regularyJobs.start();
		netscanJobs.start();

		deviceTracking.start();

	}

	/**
	 * The watchdog is stopped first, before the schedulers it watches.
	 */
	public synchronized void stop(boolean wait) {

		watchDog.stop(wait);

		deviceTracking.stop(wait);

		regularyJobs.stop(wait);

		netscanJobs.stop(wait);
	}

	public synchronized void clearTasks(){
		deviceTracking.clearTasks();
		regularyJobs.clearTasks();
		netscanJobs.clearTasks();
	}
}
