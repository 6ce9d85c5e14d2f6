/*
 * Runs a scheduled backup whenever the configured backup interval is nonzero. It creates a
 * temporary directory under the configured temp path, has AgentBackup write into it using the
 * agent's handler holder, and then deletes the directory. The constructor enables the task only
 * for a nonzero interval, and runTask checks the interval again on every run. A per-task lock
 * stops runs from overlapping.
 */
package components.pelsavel.schedulers.tasks;

import components.base.utils.PathUtils;
import components.common.scheduler.Task;
import components.core.error.AgentErrorHandler;
import components.pelsavel.backup.AgentBackup;
import components.pelsavel.manager.AgentManager;

import java.nio.file.Files;
import java.nio.file.Paths;

public class AutoBackup extends Task {

    public AutoBackup(String id) {
        super(id);
        this.setExecuteOnStale(true);
        this.setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(this.id).getBackupConfig().getAutoBackupIntervalConfig());
        // An interval of 0 means automatic backup is off, so the task starts disabled.
        this.setEnabled(AgentManager.getInstance().getConfigHandler(this.id).getBackupConfig().getBackupInterval() != 0);
    }

    @Override
    public boolean runTask() {
        try {
            // tryLock does not wait. When another run holds the lock, this run returns true at
            // once and makes no backup. The finally block unlocks only when this thread holds the
            // lock, so this early return leaves the other run's lock in place.
            if(!getTaskLock().tryLock()){
                return true;
            }
            // check if backup plan is set to automatic
            if (AgentManager
                        .getInstance()
                        .getConfigHandler(id)
                        .getBackupConfig()
                        .getBackupInterval() != 0) {
        
                // create temporary backup path
                String dataPath = Files
                            .createTempDirectory(
                                        Paths.get(AgentManager.getInstance().getConfigHandler(id).getSystemConfig().getTempPath()),
                                        "backupdata")
                            .toAbsolutePath().toString();
        
                // The inner finally removes the temporary directory whether or not the backup
                // throws. The exception then reaches the outer catch.
                try {
                    AgentBackup backup = new AgentBackup(AgentManager.getInstance().getConfigHandler(id).getBackupConfig(), dataPath);
        
                    backup.runBackup(AgentManager.getInstance().getAgentHandlerHolder(id));
                } finally {
                    // delete temporary files
                    PathUtils.delete(dataPath, true);
                }
        
            }
        } catch (Exception e) {
            AgentErrorHandler.handleException(e);
            // Failures go to AgentErrorHandler and still report true, so every path through
            // runTask returns true.
            return true;
        } finally {
            if(getTaskLock().isHeldByCurrentThread()){
                getTaskLock().unlock();
            }
        }
        return true;
    }

}
