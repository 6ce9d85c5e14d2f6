/*
 * Scheduler that registers four periodic tasks for the current agent: garbage collection, update
 * check, update recheck and automatic backup. Each task is published in a static field that a new
 * instance overwrites. start and stop delegate to the base scheduler and log afterwards.
 */
package components.pelsavel.schedulers;

import components.base.log.LogManager;
import components.common.scheduler.BaseScheduler;
import components.common.scheduler.Task;
import components.core.error.AgentErrorHandler;
import components.core.manager.ConfigManager;
import components.pelsavel.schedulers.tasks.AutoBackup;
import components.pelsavel.schedulers.tasks.GarbageCollector;
import components.pelsavel.schedulers.tasks.UpdateCheck;
import components.pelsavel.schedulers.tasks.UpdateReCheck;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Logger;

public class RegularyJobs extends BaseScheduler {
	
	public static Task garbageCollector;
	public static Task updateCheck;
	public static Task updateReCheck;
	public static Task autoBackup;
	
	public RegularyJobs(Logger log) {
		super(log, "RegularyJobs");
		try {
			// The tasks are added in this order; an exception from one add skips the ones after
			// it. The error goes to AgentErrorHandler and the constructor still completes.
			garbageCollector = add(new GarbageCollector(ConfigManager.getCurrentConfig().getAgentId()));
			updateCheck = add(new UpdateCheck(ConfigManager.getCurrentConfig().getAgentId()));
			updateReCheck = add(new UpdateReCheck(ConfigManager.getCurrentConfig().getAgentId()));
			autoBackup = add(new AutoBackup(ConfigManager.getCurrentConfig().getAgentId()));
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
		LogManager.logger.getLog().info("Job Scheduler started.");
	}

	@Override
	public void stop(boolean wait) {
		// The stop message is logged after the base stop returns, which is called with the
		// caller's wait flag.
		super.stop(wait);
		LogManager.logger.getLog().info("Job Scheduler stopped.");
	}
}
