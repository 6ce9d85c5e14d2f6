/*
 * Deletes aged data for one agent, in several groups. Database rows removed are counters, toner
 * levels and alerts older than the configured history days, and object changes older than one
 * month. Files and folders removed are old scan logs, rotated lock and SNMP log files, week-old
 * service and watchdog logs, month-old netscan result files and month-old backup folders. runTask
 * runs the five cleaners in a fixed order under the task lock, and runCleaner runs a single one by
 * name. Each cleaner catches and reports its own exceptions, so a failing cleaner does not stop
 * the ones after it.
 */
package components.pelsavel.schedulers.tasks;

import components.base.log.LogManager;
import components.base.mapper.DateAdapter;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.common.scheduler.Task;
import components.core.error.AgentErrorHandler;
import components.pelsavel.interfaces.IStoreHandler;
import components.pelsavel.manager.AgentManager;

import java.io.File;
import java.io.FileFilter;
import java.util.Calendar;
import java.util.Date;

public class GarbageCollector extends Task{

    public GarbageCollector(String agentId) {
        super(agentId);
        this.setExecuteOnStale(true);
        this.setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(id).getSystemConfig().getGarbageCollectorIntervalConfig());
    }

    @Override
    public boolean runTask() {
        try {
            // When another run holds the lock, this run is skipped and still reports true.
            if(!getTaskLock().tryLock()){
                return true;
            }
            historyCleaner();
            logFileCleaner();
            scanCleaner();
            backupCleaner();
            changesCleaner();
            return true;
        } catch (Exception e) {
            // Every cleaner swallows its own exceptions, so this catch only sees failures outside
            // them, such as those from the lock calls.
            AgentErrorHandler.handleException(e);
            return false;
        } finally {
            if(getTaskLock().isHeldByCurrentThread()){
                getTaskLock().unlock();
            }
        }
    }

    /**
     * Runs one cleaner picked by its exact method name, and any other name does nothing. A null
     * name throws NullPointerException from the string switch. It takes no task lock, so it is not
     * kept apart from a scheduled run.
     */
    public void runCleaner(String name) {
        switch (name) {
            case "historyCleaner":
                historyCleaner();
                break;
            case "changesCleaner":
                changesCleaner();
                break;
            case "logFileCleaner":
                logFileCleaner();
                break;
            case "scanCleaner":
                scanCleaner();
                break;
            case "backupCleaner":
                backupCleaner();
                break;
            default:
                break;
        }
    }

    // delete old counter, toner and alert data
    private void historyCleaner() {
        try {
            // write to log
            LogManager.logger.getLog().info("Running DB History Clean");

            Calendar cal = Calendar.getInstance();
            // The cutoff is today minus the configured history days. For example, 30 days back
            // from 31 March gives 1 March.
            cal.add(Calendar.DAY_OF_YEAR, -1 * AgentManager.getInstance().getConfigHandler(id).getSystemConfig().getHistoryDays());

            // delete old counter data > HistoryDays
            IStoreHandler handler = AgentManager.getInstance().getStoreHandler(id);

            DateAdapter da = new DateAdapter();
            // The time " 00:00:00" is added to whatever DateAdapter.marshal returns, and the same
            // string d is used for all three deletes.
            String d = da.marshal(cal.getTime()) + " 00:00:00";

            // The <= makes the cutoff inclusive, so rows stamped exactly at the cutoff are deleted
            // as well.
            String sql = String.format("delete from counters where counterCheckDate <= '%s'", d);

            handler.getStore().execStatement(sql);

            // delete old toner level data > HistoryDays
            sql = String.format("delete from tonerlevels where tonerLevelCheckDate <= '%s'", d);

            handler.getStore().execStatement(sql);

            // delete old alert data > HistoryDays
            sql = String.format("delete from alerts where alertRealTime <= '%s'", d);

            handler.getStore().execStatement(sql);

            // update device data
            AgentManager.getInstance().getStoreHandler(id).persistDevicesFull(AgentManager.getInstance().getDeviceHandler(id).getPrintDevices());

            // write to log
            LogManager.logger.getLog().info("Finished DB History Clean");

            // clean up store handlers
            AgentManager.getInstance().getAgentHandlerHolder(id).cleanupStoreHandlers();
        } catch (Exception e) {
            // If one delete throws, the later deletes, the device persist and the store handler
            // cleanup are skipped, but runTask still goes on to the next cleaner.
            AgentErrorHandler.handleException(e);
        }
    }

    private void changesCleaner() {
        try {

            // write to log
            LogManager.logger.getLog().info("Running DB ObjectChanges Clean");

            Calendar cal = Calendar.getInstance();
            // This is a fixed one-month window, not the configured history days. Calendar.add
            // clamps the day, so 31 March gives the last day of February.
            cal.add(Calendar.MONTH, -1);

            // delete object changes older than one month
            IStoreHandler handler = AgentManager.getInstance().getStoreHandler(id);

            DateAdapter da = new DateAdapter();
            String d = da.marshal(cal.getTime()) + " 00:00:00";

            String sql = String.format("delete from objectchanges where recordTimestamp <= '%s'", d);

            handler.getStore().execStatement(sql);

            // write to log
            LogManager.logger.getLog().info("Finished DB ObjectChanges Clean");

            // clean up store handlers
            AgentManager.getInstance().getAgentHandlerHolder(id).cleanupStoreHandlers();
        } catch (Exception e) {
            AgentErrorHandler.handleException(e);
        }
    }

    /**
     * Deletes files in the configured log folder in four passes, each with its own filter. A file
     * whose delete throws is skipped silently and its pass goes on.
     */
    private void logFileCleaner() {
        try {
            // write to log
            LogManager.logger.getLog().info("Running Logfile Clean");

            // get current time
            Calendar cal = Calendar.getInstance();

            // scanlog files older than one month
            cal.add(Calendar.MONTH, -1);

            File folder = new File(AgentManager.getInstance().getConfigHandler(id).getSystemConfig().getLogFilesPath());
            // The filters capture cal and read it while listFiles runs. Shifting cal later
            // therefore changes only the cutoff of the last pass.
            FileFilter filter = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname.isDirectory())
                        return false;
                    // contains tests the absolute path, so a match anywhere, even in a parent
                    // folder name, counts. cal.after keeps only files last modified strictly
                    // before the cutoff.
                    if (pathname.isFile() && pathname.getAbsolutePath().contains("scanlog_")) {
                        Calendar cal2 = Calendar.getInstance();
                        cal2.setTime(new Date(pathname.lastModified()));
                        if (cal.after(cal2))
                            return true;
                    }
                    return false;
                }
            };

            // If the log path is not a readable directory, listFiles returns null. The loop then
            // throws, and the outer catch ends the whole log clean.
            for (File path : folder.listFiles(filter)) {
                try {
                    if (path.isFile()) {
                        FileUtils.delete(path);
                    }
                } catch (Exception e) {
                }
            }

            // rotated log lock files
            filter = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname.isDirectory())
                        return false;
                    // Lock files such as app.log.1.3.lck, meaning one digit and then one to four
                    // digits before lck, are deleted whatever their age.
                    if (pathname.isFile() && pathname.getAbsolutePath().matches(".*\\.\\d\\.\\d{1,4}.lck"))
                        return true;
                    return false;
                }
            };

            for (File path : folder.listFiles(filter)) {
                try {
                    if (path.isFile()) {
                        FileUtils.delete(path);
                    }
                } catch (Exception e) {
                }
            }

            filter = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname.isDirectory())
                        return false;
                    // matches tests the whole path, so the name must end in snmplog plus a digit
                    // and one to four digits, for example snmplog.0.12. No age check is made.
                    if (pathname.isFile() && pathname.getAbsolutePath().matches(".*snmplog\\.\\d\\.\\d{1,4}"))
                        return true;
                    return false;
                }
            };

            for (File path : folder.listFiles(filter)) {
                try {
                    if (path.isFile()) {
                        FileUtils.delete(path);
                    }
                } catch (Exception e) {
                }
            }

            // get one week old files
            cal.add(Calendar.MONTH, 1);
            // Adding the month back and taking off seven days usually gives now minus one week. If
            // the earlier subtraction clamped the day, the result shifts: 31 March becomes 28
            // February, then 28 March, so the cutoff is 21 March.
            cal.add(Calendar.DAY_OF_YEAR, -7);
            filter = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname.isDirectory())
                        return false;
                    // Files whose path contains any of the six service or watchdog names are
                    // deleted once they are older than the one-week cutoff.
                    if (pathname.isFile()
                            && (pathname.getAbsolutePath().contains("scService")
                                    || pathname.getAbsolutePath().contains("fdService")
                                    || pathname.getAbsolutePath().contains("iq4dService")
                                    || pathname.getAbsolutePath().contains("scWatchdog")
                                    || pathname.getAbsolutePath().contains("fdWatchdog")
                                    || pathname.getAbsolutePath().contains("iq4dWatchdog"))) {
                        Calendar cal2 = Calendar.getInstance();
                        cal2.setTime(new Date(pathname.lastModified()));
                        if (cal.after(cal2))
                            return true;
                    }
                    return false;
                }
            };

            for (File path : folder.listFiles(filter)) {
                try {
                    if (path.isFile()) {
                        FileUtils.delete(path);
                    }
                } catch (Exception e) {
                }
            }

            LogManager.logger.getLog().info("Finished Logfile Clean");
        } catch (Exception e) {
            AgentErrorHandler.handleException(e);
        }
    }

    private void scanCleaner() {
        try {
            LogManager.logger.getLog().info("Running Scan Result Clean");

            // get current time
            Calendar cal = Calendar.getInstance();

            // scan result files older than one month
            cal.add(Calendar.MONTH, -1);

            // Scans the device lists folder for files whose path contains netscan_ and that were
            // last modified more than one month ago. A failed delete is skipped, as in the log
            // passes.
            File folder = new File(AgentManager.getInstance().getConfigHandler(id).getSystemConfig().getDeviceListsPath());
            FileFilter filter = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname.isDirectory())
                        return false;
                    if (pathname.isFile() && pathname.getAbsolutePath().contains("netscan_")) {
                        Calendar cal2 = Calendar.getInstance();
                        cal2.setTime(new Date(pathname.lastModified()));
                        if (cal.after(cal2))
                            return true;
                    }
                    return false;
                }
            };

            for (File path : folder.listFiles(filter)) {
                try {
                    if (path.isFile()) {
                        FileUtils.delete(path);
                    }
                } catch (Exception e) {
                }
            }

            LogManager.logger.getLog().info("Finished Scan Result Clean");
        } catch (Exception e) {
            AgentErrorHandler.handleException(e);
        }
    }

    private void backupCleaner() {
        try {
            LogManager.logger.getLog().info("Running Backup Clean");

            // get current time
            Calendar cal = Calendar.getInstance();

            // backup folders older than one month
            cal.add(Calendar.MONTH, -1);

            // Only directories are considered here. A directory whose absolute path contains db_,
            // config_ or agents_ is deleted recursively once its own modification time is older
            // than one month.
            File folder = new File(AgentManager.getInstance().getConfigHandler(id).getSystemConfig().getBaseDataPath());
            FileFilter filter = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname.isDirectory() && (pathname.getAbsolutePath().contains("db_")
                            || pathname.getAbsolutePath().contains("config_")
                            || pathname.getAbsolutePath().contains("agents_"))) {
                        Calendar cal2 = Calendar.getInstance();
                        cal2.setTime(new Date(pathname.lastModified()));
                        if (cal.after(cal2))
                            return true;
                    }
                    return false;
                }
            };

            // Unlike the file passes, a delete here has no per-entry catch. If PathUtils.delete
            // throws, the remaining folders are left until the next run.
            for (File path : folder.listFiles(filter)) {
                if (path.isDirectory()) {
                    PathUtils.delete(path.getAbsolutePath(), true);
                }
            }

            LogManager.logger.getLog().info("Finished Backup Clean");
        } catch (Exception e) {
            AgentErrorHandler.handleException(e);
        }
    }

}
