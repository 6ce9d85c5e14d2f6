/*
 * Update check that runs on its own recheck interval and skips the check unless no earlier check
 * time is stored or more than 20 hours have passed since it.
 */
package components.pelsavel.schedulers.tasks;

import components.pelsavel.manager.AgentManager;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

public class UpdateReCheck extends UpdateCheck {
    @Override
    protected boolean needsCheck() {
        Timestamp last = AgentManager.getInstance().getConfigHandler(id).getTasksRunned().getLastUpdateCheck();
        if (last == null)
            // no last update set so run this first check
            return true;

        // add 20 hours to last update and compare
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(last.getTime());
        Calendar c2 = Calendar.getInstance();
        c2.setTime(new Date());
        // Example: last check at 08:00 gives a limit of 04:00 the next day, and the check runs
        // only after that moment.
        c1.add(Calendar.HOUR, 20);

        if (c2.after(c1)) {
            return true;
        }

        return false;
    }

    public UpdateReCheck(final String agentId) {
        super(agentId);
        // Replaces the update-check interval that the parent constructor set with the recheck
        // interval.
        this.setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(id).getSystemConfig().getUpdateReCheckIntervalConfig());
        this.setEnabled(AgentManager.getInstance().getConfigHandler(id).getUpdateConfig().isAutoUpdateEnabled());
    }
}
