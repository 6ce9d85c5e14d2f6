/*
 * Watches the registered task schedulers from a background timer and restarts any scheduler with a
 * task that has run past its allowed time. start() launches a non-daemon timer thread. Each
 * interval the timer starts a handler thread if none is running, sleeps, and then wakes the
 * handler through notifyAll on checkTaskNotify. The handler loops while started and waits for each
 * wake-up. It takes taskLock, then checks every started scheduler's enabled tasks against a
 * deadline. When any task is past its deadline, that scheduler is stopped and started again.
 */
package components.common.scheduler;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;

import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TaskWatchDog {
	/**
	 * A copy-on-write list lets addScheduler and removeScheduler run while the handler iterates;
	 * each pass walks the list as it was when the loop began.
	 */
	private List<TaskScheduler> watchedSchedulers = new CopyOnWriteArrayList<TaskScheduler>();
	private boolean started;
	private final Lock timerLock = new ReentrantLock();
	private String name = "TaskWatchDog";
	private Thread checkTaskThread = null;
	/**
	 * The handler thread sets this for as long as it runs, and the timer reads it to decide
	 * whether to start a new handler. If a handler ends by an exception, the next timer round
	 * replaces it.
	 */
	private boolean inHandler = false;
	protected Object checkTaskNotify = new Object();
	private checkTask task = null;
	private long checkInterval = 0;
	{
		// 15 * 60 * 1000 = 900000 ms, so checks run every 15 minutes.
		checkInterval = 15 * 60 * 1000;
	}
    class SchedulerThreadFactory implements ThreadFactory {
        public Thread newThread(Runnable r) {
            // Every thread made by this factory gets the same name from the name field.
            return new Thread(r, name);
        }
    }
	public synchronized boolean isStarted() {
		return started;
	}
	public void addScheduler(TaskScheduler scheduler) {
		watchedSchedulers.add(scheduler);
	}
	public void removeScheduler(TaskScheduler scheduler){
		watchedSchedulers.remove(scheduler);
	}
	public void start() throws InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException, IllegalArgumentException, InvocationTargetException {
		if (isStarted())
			return;
		timerLock.lock();
		try {
			task = new checkTask();
			// As a non-daemon thread the timer keeps the JVM alive until stop() ends its loop.
			task.setDaemon(false);			
			// Set before the thread starts so that the run loop's first test of started sees true.
			started = true;
			task.start();
			LogManager.logger.getLog().info("Scheduler Task WatchDog started");
		} finally {
			timerLock.unlock();
		}
	}
	public void stop(boolean wait) {
		if (!isStarted())
			return;
		timerLock.lock();
		try {
			started = false;
			// Interrupting the timer ends its sleep at once. It then notifies the handler and
			// leaves its loop because started is now false.
			if(task!=null)
				task.interrupt();
			task = null;
			LogManager.logger.getLog().info("Scheduler Task WatchDog stopped");
		} finally {
			timerLock.unlock();
		}
	}

	private class checkTask extends Thread {
		public void run() {
			Thread.currentThread().setName("TaskWatchDog Timer");
			while (started) {			
				// A new handler is started only when the last one has left checkSchedulerTasks, so
				// a slow pass is not joined by a second handler.
				if(inHandler == false) {
				checkTaskThread = new Thread(new Runnable() {
					public void run() {
						try {
							Thread.currentThread().setName("TaskWatchDog Handler");
							checkSchedulerTasks();
						} catch (InterruptedException e) {							
						}
					}
				});
				checkTaskThread.setDaemon(false);
				checkTaskThread.start();
				}
				try {
					// The handler does nothing until the notify below, so the first check comes
					// one full interval after start(). An interrupt only shortens the wait.
					Thread.sleep(checkInterval);
				} catch (InterruptedException e) {
				}
				synchronized(checkTaskNotify) {
					checkTaskNotify.notifyAll();
				}
			}
		}
	}

	private final ReentrantLock taskLock = new ReentrantLock();

	private synchronized ReentrantLock getTaskLock() {
		return taskLock;
	}

	private void checkSchedulerTasks() throws InterruptedException {
		try {
			inHandler=true;
			while (started) {			
				synchronized(checkTaskNotify) {
					// Blocks until the timer's notifyAll after each sleep. An InterruptedException
					// here leaves through the outer finally and ends this handler.
					checkTaskNotify.wait();
				}	
				if (!getTaskLock().tryLock()) //check semaphore if we are still running
					continue;
				LogManager.logger.getLogScheduler().info("Scheduler Task WatchDog checking for staled timer tasks.");
				try {
					for (TaskScheduler scheduler : watchedSchedulers) {
						if (scheduler.isStarted())	
							checkSchedulerTasks(scheduler);
					}
				} catch (Exception e) {
					ErrorHandler.handleException(e);
				} finally {
					// Unlocks only if this thread really holds the lock, since the continue path
					// above never acquired it.
					if (getTaskLock().isHeldByCurrentThread())
						getTaskLock().unlock();
				}
			}
		} finally {
			// Covers exits through an exception from wait. Resetting inHandler lets the timer
			// start a replacement handler.
			if (getTaskLock().isHeldByCurrentThread())
				getTaskLock().unlock();
			this.inHandler=false;			
		}
	}

	private void checkSchedulerTasks(TaskScheduler scheduler) throws InterruptedException {
	    boolean restart = false;
		try {
			LogManager.logger.getLogScheduler().info("TaskWatchdog checking Scheduler: " + scheduler.getClass().getSimpleName());
		  	// The tasks are copied into an array so the pass works on a fixed snapshot. The inner
		  	// try keeps one failing task from stopping the checks of the others.
		  	for (Task t : scheduler.getTasks().toArray(new Task[scheduler.getTasks().size()])) {
		  		try {
			  		if (t.isEnabled()) {
						Date next = t.getNextRun();
						if (next != null) {
							Calendar cal = new GregorianCalendar();
							// The deadline counts from the time the current execution started when
							// there is one, otherwise from the planned next run.
							if (t.superTask.getExecutionTime()!=null)
								cal.setTime(t.superTask.getExecutionTime());
							else
								cal.setTime(next);
							// Example: execution started at 10:00 with getStaledHours() = 2 gives
							// a deadline of 12:00, or 17:00 while the scheduler runs a long task.
							// At 13:00 the task is stale only in the first case.
							cal.add(java.util.Calendar.HOUR,t.getStaledHours());
							if (scheduler.isExecutingLongTask()) //Let's extend the time a bit if in longrun....
								cal.add(java.util.Calendar.HOUR,5);
							Calendar cal2 = new GregorianCalendar();
							cal2.setTime(new Date());
							if (cal.before(cal2)) {
								// %tc prints each date in full date-time form, and a null date
								// prints as "null".
								String exTime = String.format(" -> Planned next run: %tc, last execution time: %tc, executing since: %tc",t.getNextRun(),t.getLastRun(),t.superTask.getExecutionTime());
								LogManager.logger.getLogScheduler().warning("Scheduler: " + scheduler.getClass().getSimpleName() + ". Detected staled Timerjob for Task: " + t.getClass().getSimpleName() + exTime);
								LogManager.logger.getLogScheduler().warning("Restarting scheduler: " + scheduler.getClass().getSimpleName());
								LogManager.logger.getLog().warning("Scheduler: " + scheduler.getClass().getSimpleName() + ". Detected staled Timerjob for Task: " + t.getClass().getSimpleName() + exTime);
								LogManager.logger.getLog().warning("Restarting scheduler: " + scheduler.getClass().getSimpleName());	
								// Several stale tasks only set the flag, so the scheduler restarts
								// once, after all its tasks were checked.
								t.setStaled(true);
								restart = true;
							} else {
								String exTime = String.format(" (Ok) -> Planned next run: %tc, last execution time: %tc, executing since: %tc",t.getNextRun(),t.getLastRun(),t.superTask.getExecutionTime());
								LogManager.logger.getLogScheduler().info("Task: " + t.getClass().getSimpleName() + exTime);	
							}	
						}
			  		}
		  		} catch (Exception e) {
		  			ErrorHandler.handleException(e);
		  		}
			}
		} catch (Exception e) {
			ErrorHandler.handleException(e);
		}
	    if (restart) {	       
	    	try {	    		
	    		// Stop and start are in separate try blocks so that start() is still attempted
	    		// when stop() fails.
	    		scheduler.stop(false);	    		
    		} catch (Exception e) {
    			ErrorHandler.handleException(e);	
    		}
	    	try {
	    		scheduler.start();
    		} catch (Exception e) {
    			ErrorHandler.handleException(e);	
    		}	
		} else 
	    	LogManager.logger.getLogScheduler().info("TaskWatchdog checked Tasks for Scheduler: " + scheduler.getClass().getSimpleName() + " -> ok");
	}
}
