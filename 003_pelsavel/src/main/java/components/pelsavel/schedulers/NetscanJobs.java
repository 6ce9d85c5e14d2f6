/*
 * Scheduler that registers a single device-scan task for the current agent and exposes it in a
 * static field, which a new instance overwrites. start and stop delegate to the base scheduler and
 * then log.
 */
package components.pelsavel.schedulers;

import components.base.log.LogManager;
import components.common.scheduler.BaseScheduler;
import components.common.scheduler.Task;
import components.core.error.AgentErrorHandler;
import components.core.manager.ConfigManager;
import components.pelsavel.schedulers.tasks.ScanDevices;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Logger;

public class NetscanJobs extends BaseScheduler {
	
	public static Task scanDevices;
	
	public NetscanJobs(Logger log) {
		super(log, "NetscanJobs");
		try {
			// Reflection exceptions from creating or adding the task go to AgentErrorHandler, so
			// the constructor completes with scanDevices left unchanged.
			scanDevices = add(new ScanDevices(ConfigManager.getCurrentConfig().getAgentId(), null));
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
		// The message is logged only if the base start succeeds.
		super.start();
		LogManager.logger.getLog().info("Netscan Scheduler started.");
	}

	@Override
	public void stop(boolean wait) {
		super.stop(wait);
		LogManager.logger.getLog().info("Netscan Scheduler stopped.");
	}
}
