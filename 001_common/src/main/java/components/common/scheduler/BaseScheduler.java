package components.common.scheduler;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

/**
 * Runs its tasks on one timer thread, each at the next time its TaskIntervalConfig allows; a task is planned
 * again after each run. On start, tasks with runAtStart (or staled tasks that executeOnStale) run right away.
 */
public class BaseScheduler implements TaskScheduler {
	/** held by jobs that must not run at the same time as each other, across the schedulers */
	public static final ReentrantLock lock = new ReentrantLock();
	private static final long START_DELAY = 10000;

	protected final Logger log;
	protected final String name;
	private final List<Task> tasks = new CopyOnWriteArrayList<Task>();
	private Timer timer;
	private boolean started;
	private volatile boolean executingLongTask;

	public BaseScheduler(Logger log, String name) {
		this.log = log;
		this.name = name;
	}

	public Task add(Task task) throws InstantiationException, IllegalAccessException, NoSuchMethodException,
			SecurityException, IllegalArgumentException, InvocationTargetException {
		task.setScheduler(this);
		tasks.add(task);
		synchronized (this) {
			if (started)
				schedule(task, task.getTaskIntervalConfig().runAtStart);
		}
		return task;
	}

	@Override
	public Collection<Task> getTasks() {
		return tasks;
	}

	public synchronized void clearTasks() {
		for (Task t : tasks)
			t.superTask.cancel();
		tasks.clear();
	}

	@Override
	public synchronized boolean isStarted() {
		return started;
	}

	@Override
	public boolean isExecutingLongTask() {
		return executingLongTask;
	}

	@Override
	public void setExecutingLongTask(boolean executingLongTask) {
		this.executingLongTask = executingLongTask;
	}

	@Override
	public void start() throws InstantiationException, IllegalAccessException, NoSuchMethodException,
			SecurityException, IllegalArgumentException, InvocationTargetException {
		synchronized (this) {
			if (started)
				return;
			timer = new Timer(name + " Timer", true);
			started = true;
			for (Task t : tasks) {
				schedule(t, t.getTaskIntervalConfig().runAtStart || (t.isStaled() && t.isExecuteOnStale()));
				t.setStaled(false);
			}
		}
	}

	@Override
	public void stop(boolean wait) {
		synchronized (this) {
			if (!started)
				return;
			started = false;
			timer.cancel();
			timer = null;
		}
		if (wait) {
			for (Task t : tasks) {
				t.getTaskLock().lock();
				t.getTaskLock().unlock();
			}
		}
	}

	@Override
	public synchronized void reScheduleTasks() {
		if (!started)
			return;
		for (Task t : tasks)
			schedule(t, false);
	}

	/** Called by a task's timer entry when it has run: plans the next run. */
	synchronized void executed(Task task, Task.Runner runner) {
		if (started && task.superTask == runner && tasks.contains(task))
			schedule(task, false);
	}

	private void schedule(Task task, boolean now) {
		task.superTask.cancel();
		task.superTask = task.new Runner();
		Date next = now ? new Date(System.currentTimeMillis() + START_DELAY)
				: task.getTaskIntervalConfig().getNextExecutionTime(task, new Date());
		task.setNextRun(next);
		if (next == null) {
			log.warning(String.format("%s: task %s has no next run time (%s)", name, task.getClass().getSimpleName(),
					task.getTaskIntervalConfig()));
			return;
		}
		timer.schedule(task.superTask, next);
		log.info(String.format("%s: task %s planned for %tc", name, task.getClass().getSimpleName(), next));
	}
}
