/*
 * Runs SNMP device updates as numbered jobs on a shared fixed thread pool. updateDevices submits
 * one SnmpDeviceUpdateWorker per device and returns the job id; all workers of a job share one
 * CountDownLatch sized to the device count. waitFinished polls those latches and uses checkStaled
 * to notice when the total remaining count has stopped moving. It then cancels and interrupts the
 * unfinished workers, shuts the pool down and forgets all jobs. countDownList and executor are
 * plain instance state with no locking; only the static job counter is guarded.
 */
package components.core.snmp;

import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.core.device.DeviceUpdateOptions;
import components.core.device.NetworkDevice;
import components.core.locale.ThreadLocalizer;
import components.core.manager.ConfigManager;
import components.core.snmp.injector.SnmpDataInjector;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SnmpDeviceUpdater {
  /**
   * Static, so ids are unique across all instances; it is read and incremented under jobIdLock.
   */
  private static int                   jobId                 = 1;
  private static final Lock            jobIdLock             = new ReentrantLock();
  /**
   * Static and overwritten by every init, so the config value read by the latest instance applies
   * to all of them.
   */
  private static int                   staledDetectionMinutes = 5;
  /**
   * Stall-detector state for checkStaled: the last summed latch count and the time it was first
   * seen unchanged.
   */
  public long                          lastRemaining;
  public Calendar                      remainingStamp;

  /**
   * Reports a stall when the summed remaining latch counts of all jobs stay equal and nonzero for
   * longer than staledDetectionMinutes. The first unchanged call only sets remainingStamp; later
   * calls compare it with now minus the limit, and any change clears it. Example with 5 minutes:
   * counts stuck at 12 from 10:00 return true on the first call after 10:05. Always false while
   * SnmpDataInjector.injectorEnabled is true.
   */
  public boolean checkStaled() {
    if(SnmpDataInjector.injectorEnabled == true) {
      return false;
    }
    long remaining = 0;
    for(countdownJob c : countDownList.values()) {
      remaining += c.countDownLatch.getCount();
    }
    if(remaining != lastRemaining) {
      remainingStamp = null;
    }
    if((remaining == lastRemaining) && (remaining != 0)) {
      if(remainingStamp == null) {
        remainingStamp = Calendar.getInstance();
        remainingStamp.setTime(new Date());
      } else {
        Calendar cur = Calendar.getInstance();
        cur.add(Calendar.MINUTE, -staledDetectionMinutes);
        if(cur.after(remainingStamp)) {
          return true;
        }
      }
    }
    // Not reached when a stall is reported, so lastRemaining keeps the stuck value and later calls
    // keep returning true.
    lastRemaining = remaining;
    return false;
  }

  /**
   * Record for one job: the latch its workers count down, the futures and workers to stop on a
   * stall, and finished, which waitFinished sets once.
   */
  private class countdownJob {
    public int                      jobId;
    public String                   jobName;
    public CountDownLatch           countDownLatch;
    public boolean                  finished = false;
    public List<executorJob>        threads  = new ArrayList<executorJob>();

  }

  private class executorJob {
    public Future<Thread>           future;
    public SnmpDeviceUpdateWorker   worker;

    public executorJob(Future<Thread> future, SnmpDeviceUpdateWorker worker) {
      this.future = future;
      this.worker = worker;
    }

  }

  private ThreadPoolExecutor         executor      = null;
  private Map<Integer, countdownJob> countDownList = null;
  private SnmpCore                   snmpCore;

  public SnmpDeviceUpdater() throws Exception {
    init(SnmpCore.getInstance());
  }

  public SnmpDeviceUpdater(SnmpCore snmpCore) {
    init(snmpCore);
  }

  private void init(SnmpCore snmpCore) {
    countDownList = new TreeMap<Integer, countdownJob>();
    this.snmpCore = snmpCore;
    staledDetectionMinutes = ConfigManager.getCurrentConfig().getSnmpConfig().getMinutesUntilStaled();
  }

  /**
   * A numberOfThreads of zero or less, or below the configured getNumberOfSnmpThreads, is raised
   * to that config value: with config 8, a request of 4 gives 8 and a request of 16 stays 16. The
   * pool is created only when absent or shut down, so a later call keeps the existing pool size.
   */
  public int updateDevices(List<NetworkDevice> devices, DeviceUpdateOptions updateOptions, String jobName, int numberOfThreads) throws InterruptedException {
    jobIdLock.lock();
    int id = jobId;
    jobId++;
    jobIdLock.unlock();
    if(StringUtils.isNullOrEmpty(jobName)) {
      jobName = "Snmp Update Job";
    }
    int snmpThreads = ConfigManager.getCurrentConfig().getSnmpConfig().getNumberOfSnmpThreads();
    if(numberOfThreads <= 0) {
      numberOfThreads = snmpThreads;
    }
    if(numberOfThreads < snmpThreads) {
      numberOfThreads = snmpThreads;
    }
    if((executor == null) || (executor.isShutdown())) {
      executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(numberOfThreads);
    }
    countdownJob cJob = new countdownJob();
    // One latch count per device; an empty list gives a latch already at zero, so the job counts
    // as finished at once.
    cJob.countDownLatch = new CountDownLatch(devices.size());
    cJob.jobName = jobName;
    cJob.jobId = id;
    countDownList.put(id, cJob);
    DeviceUpdateOptions logUpdateOptions = null;
    if(updateOptions != null) {
      logUpdateOptions = updateOptions;
    } else if(devices.size() > 0) {
      logUpdateOptions = devices.get(0).updateOptions;
    }
    if((logUpdateOptions != null) && (devices.size() > 0)) {
      snmpCore.getSnmpLog().info(String.format("Starting %s with " + numberOfThreads + " Snmp Threads: JobId: %d for " + devices.size() + " devices and %s", jobName, id, logUpdateOptions.toString()));
    }
    if((logUpdateOptions != null) && (devices.size() > 0)) {
      LogManager.logger.getLog().info(String.format("Starting %s with " + numberOfThreads + " Snmp Threads: JobId: %d for " + devices.size() + " devices and %s", jobName, id, logUpdateOptions.toString()));
    }
    if(devices.size() > 0) {
      for(NetworkDevice n : devices) {
        if(updateOptions != null) {
          n.updateOptions = updateOptions;
        }
        SnmpDeviceUpdateWorker w = new SnmpDeviceUpdateWorker(snmpCore, n, cJob.countDownLatch, id, ThreadLocalizer.getLocaleString(), 1);
        // Throttles submission: after each submit, if the pool's queue holds more than twice the
        // thread count it pauses 5 seconds, otherwise 1 ms. With 8 threads, a queue of 17 makes it
        // wait.
        cJob.threads.add(new executorJob((Future) executor.submit(w), w));
        if(executor.getQueue().size() > (numberOfThreads * 2)) {
          Thread.sleep(5000);
        } else {
          Thread.sleep(1);
        }
      }
    }
    return id;
  }

  /**
   * Each pass waits up to 10 seconds for each unfinished job, marks it finished when its latch
   * reaches zero and logs that once. The loop ends when all jobs are finished or checkStaled
   * reports a stall between passes. Afterwards it shuts the pool down, waiting up to 5 seconds,
   * and clears all jobs, so isFinished no longer knows their ids.
   */
  public void waitFinished() throws InterruptedException {
    boolean finished = false;
    boolean staled = false;
    while (!finished && !staled) {
      finished = true;
      for(countdownJob c : countDownList.values()) {
        if(!c.finished) {
          c.finished = c.countDownLatch.await(10, TimeUnit.SECONDS);
          if(c.finished) {
            snmpCore.getSnmpLog().info(String.format("Finished %s with Snmp JobId: %d", c.jobName, c.jobId));
            LogManager.logger.getLog().info(String.format("Finished %s with Snmp JobId: %d", c.jobName, c.jobId));
          }
        }
        finished &= c.finished;
      }
      if(!finished) staled |= checkStaled();
    }
    if(staled) {
      int lastJobLogged = 0;
      for(countdownJob c : countDownList.values()) {
        if(!c.finished) {
          if(lastJobLogged != c.jobId) {
            snmpCore.getSnmpLog().warning(String.format("Staled job detected %s with Snmp JobId: %d", c.jobName, c.jobId));
            LogManager.logger.getLog().warning(String.format("Staled job detected %s with Snmp JobId: %d", c.jobName, c.jobId));
            lastJobLogged = c.jobId;
          }
          // Each unfinished future is cancelled with interruption, then its SNMP session and its
          // worker are interrupted. Each step has its own catch, so one failure skips neither the
          // other step nor the remaining workers.
          for(executorJob r : c.threads) {
            try {
              if(!r.future.isDone()) {
                LogManager.logger.getLog().warning(String.format("Device: %s/%s Snmp JobId: %d has staled working thread.", r.worker.device.name, r.worker.device.ipAddress, c.jobId));
                try {
                  r.future.cancel(true);
                } catch(Exception e) {};
                try {
                  r.worker.request.interruptSession();
                  r.worker.interrupt();
                } catch(Exception e) {};
              }
            } catch(Exception e) {};
          }
        }
      }
    }
    if(executor != null) {
      executor.shutdown();
      executor.awaitTermination(5000, TimeUnit.MILLISECONDS);
    }
    countDownList.clear();
  }

  /**
   * Blocks without timeout until this one job is done, then shuts down the shared pool, so a later
   * updateDevices builds a new one. An unknown id makes countDownList.get return null, and the
   * call throws NullPointerException.
   */
  public void waitFinished(int jobId) throws InterruptedException {
    countdownJob c = countDownList.get(jobId);
    c.countDownLatch.await();
    countDownList.remove(jobId);
    executor.shutdown();
    executor.awaitTermination(5000, TimeUnit.MILLISECONDS);
    snmpCore.getSnmpLog().info(String.format("Finished %s with Snmp JobId: %d", c.jobName, c.jobId));
    LogManager.logger.getLog().info(String.format("Finished %s with Snmp JobId: %d", c.jobName, c.jobId));
  }

  /**
   * Needs a prior updateDevices, because executor starts null. Setting it back to null makes the
   * next updateDevices create a fresh pool.
   */
  public void finish() throws InterruptedException {
    executor.shutdown();
    executor.awaitTermination(5000, TimeUnit.MILLISECONDS);
    executor = null;
    countDownList.clear();
  }

  /**
   * A job id that is unknown or already cleared throws NullPointerException.
   */
  public boolean isFinished(int jobId) {
    return countDownList.get(jobId).countDownLatch.getCount() <= 0;
  }
  
  /**
   * True when no jobs are registered.
   */
  public boolean isFinished() {
    boolean finished = true;
    for(countdownJob c : countDownList.values()) {
      finished &= (c.countDownLatch.getCount() <= 0);
    }
    return finished;
  }

}
