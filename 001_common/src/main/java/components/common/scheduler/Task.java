package components.common.scheduler;

import components.base.error.ErrorHandler;

import java.util.Date;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A job run by a scheduler on its TaskIntervalConfig. Subclasses implement runTask().
 */
public abstract class Task {
	protected String id;
	/** the timer entry of the next/current execution */
	public Runner superTask = new Runner();
	TaskIntervalConfig taskIntervalConfig;
	private BaseScheduler scheduler;
	private boolean enabled = true;
	private boolean executeOnStale = false;
	private boolean staled = false;
	private int staledHours = 2;
	private Date lastRun;
	private Date nextRun;
	private final ReentrantLock taskLock = new ReentrantLock();

	public Task(String id) {
		this.id = id;
	}

	/** @return false if the run failed */
	public abstract boolean runTask();

	/** Timer entry that runs the task once and then plans its next run. */
	public class Runner extends TimerTask {
		private volatile Date executionTime;

		public Date getExecutionTime() {
			return executionTime;
		}

		@Override
		public void run() {
			Date start = new Date();
			executionTime = start;
			scheduler.setExecutingLongTask(true);
			try {
				if (isEnabled() && runTask())
					setLastRun(start);
			} catch (Throwable e) {
				ErrorHandler.handleException(e);
			} finally {
				executionTime = null;
				scheduler.setExecutingLongTask(false);
				scheduler.executed(Task.this, this);
			}
		}
	}

	public synchronized void setTaskIntervalConfig(TaskIntervalConfig taskIntervalConfig) {
		setTaskIntervalConfigInt(taskIntervalConfig);
	}

	protected synchronized void setTaskIntervalConfigInt(TaskIntervalConfig taskIntervalConfig) {
		this.taskIntervalConfig = taskIntervalConfig;
	}

	public synchronized TaskIntervalConfig getTaskIntervalConfig() {
		return taskIntervalConfig;
	}

	public BaseScheduler getScheduler() {
		return scheduler;
	}

	void setScheduler(BaseScheduler scheduler) {
		this.scheduler = scheduler;
	}

	public synchronized boolean isEnabled() {
		return enabled;
	}

	public synchronized void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public synchronized boolean isExecuteOnStale() {
		return executeOnStale;
	}

	public synchronized void setExecuteOnStale(boolean executeOnStale) {
		this.executeOnStale = executeOnStale;
	}

	public synchronized boolean isStaled() {
		return staled;
	}

	public synchronized void setStaled(boolean staled) {
		this.staled = staled;
	}

	public synchronized int getStaledHours() {
		return staledHours;
	}

	public synchronized void setStaledHours(int staledHours) {
		this.staledHours = staledHours;
	}

	public synchronized Date getLastRun() {
		return lastRun;
	}

	public synchronized void setLastRun(Date lastRun) {
		this.lastRun = lastRun;
	}

	public synchronized Date getNextRun() {
		return nextRun;
	}

	synchronized void setNextRun(Date nextRun) {
		this.nextRun = nextRun;
	}

	public ReentrantLock getTaskLock() {
		return taskLock;
	}
}
