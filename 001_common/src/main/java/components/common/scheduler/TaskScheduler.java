package components.common.scheduler;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

/**
 * A scheduler of tasks, as the TaskWatchDog watches it.
 */
public interface TaskScheduler {
	boolean isStarted();

	Collection<Task> getTasks();

	boolean isExecutingLongTask();

	void setExecutingLongTask(boolean executingLongTask);

	void start() throws InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException,
			IllegalArgumentException, InvocationTargetException;

	void stop(boolean wait);

	/** Plans every task again from now on, e.g. after its interval changed. */
	void reScheduleTasks();
}
