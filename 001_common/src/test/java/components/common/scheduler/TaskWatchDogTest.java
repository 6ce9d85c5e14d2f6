package components.common.scheduler;

import static org.junit.jupiter.api.Assertions.*;

import components.base.log.LogManager;
import components.common.configuration.ISystemConfig;
import components.common.log.LogHandler;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TaskWatchDogTest {

	@TempDir
	Path dir;

	@Test
	void restartsSchedulerWithStaleTask() throws Exception {
		// the agent's log handler as Main builds it; the scheduler log stays off (ScheduleManager at level OFF)
		ISystemConfig sys = (ISystemConfig) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ISystemConfig.class }, (p, m, a) -> m.getReturnType() == String.class
						? (m.getName().startsWith("getLogLevel") ? "OFF" : dir.toString())
						: m.getReturnType() == int.class ? 1 : m.getReturnType() == boolean.class ? false : null);
		LogHandler logs = new LogHandler(sys);
		LogManager.logger = logs;
		BaseScheduler scheduler = new BaseScheduler(LogManager.logger.getLogScheduler(), "Test");
		Task task = new Task("test") {
			public boolean runTask() {
				return true;
			}
		};
		task.setTaskIntervalConfig(new TaskIntervalConfig(IntervalUnitEnum.Day, 1, true));
		task.setStaledHours(-1); // its planned run counts as an hour overdue
		scheduler.add(task);
		scheduler.start();
		Task.Runner planned = task.superTask;

		TaskWatchDog dog = new TaskWatchDog();
		Field interval = TaskWatchDog.class.getDeclaredField("checkInterval");
		interval.setAccessible(true);
		interval.setLong(dog, 50);
		dog.addScheduler(scheduler);
		dog.start();
		try {
			for (int i = 0; i < 100 && task.superTask == planned; i++)
				Thread.sleep(50);
		} finally {
			dog.stop(false);
			scheduler.stop(false);
			logs.closeAllLogs();
		}
		assertNotSame(planned, task.superTask, "scheduler was restarted and planned the task again");
	}
}
