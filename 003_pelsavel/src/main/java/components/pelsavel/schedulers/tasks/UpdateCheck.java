/*
 * Runs the scheduled check for software updates. A run first takes the task's own lock without
 * waiting, so runs never overlap, and then asks the needsCheck hook whether to go on. When
 * auto-update is on, it takes every shared agent lock, so no tracking, sync, SNMP or scan work
 * runs during the update. It then checks for a model update and for an agent or JRE package. If
 * any check finishes, it stores the check time, which UpdateReCheck reads back.
 */
package components.pelsavel.schedulers.tasks;

import components.base.log.LogManager;
import components.base.version.UpdateRequest;
import components.common.scheduler.Task;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.manager.LockManager;
import components.core.update.UpdateProductTypes;
import components.pelsavel.backend.AgentBackendService;
import components.pelsavel.interfaces.IAgentHandlers;
import components.pelsavel.manager.AgentManager;
import components.pelsavel.update.SystemUpdater;

import java.sql.Timestamp;
import java.util.Date;

public class UpdateCheck extends Task {

    public UpdateCheck(final String agentId) {
        super(agentId);
        // Interval and enabled flag are read from the config once, when the task is built; later
        // config changes don't reach this instance.
        this.setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(id).getSystemConfig().getUpdateCheckIntervalConfig());
        this.setEnabled(AgentManager.getInstance().getConfigHandler(id).getUpdateConfig().isAutoUpdateEnabled());
    }

    /**
     * Hook checked on every run once the task lock is held; here it always allows the check, and
     * UpdateReCheck overrides it to space checks out.
     */
    protected boolean needsCheck() {
        return true;
    }

    public boolean runTask() {
        try {
            boolean checked = false;

            // Non-blocking: if another run holds the task lock, this one returns true at once and
            // does nothing.
            if (!this.getTaskLock().tryLock()) {
                return true;
            }

            if (!needsCheck())
                return true;

            // check for new software
            if (AgentManager.getInstance().getConfigHandler(id).getUpdateConfig().isAutoUpdateEnabled()) {
                // The six shared locks are taken in this order and all are freed in the finally
                // block, so every exit path releases them.
                LockManager.getInstance().getTrackTaskLock();
                LockManager.getInstance().getUpstreamTaskLock();
                LockManager.getInstance().getDownstreamTaskLock();
                LockManager.getInstance().getLocalAgentLock();
                LockManager.getInstance().getSnmpLock();
                LockManager.getInstance().getScanLock();

                IAgentHandlers agentData = AgentManager.getInstance().getAgentHandlerHolder(id);
                if (AgentManager.getInstance().getConfigHandler(id).getUpdateConfig().isAutoModelUpdate()) {
                    try {
                        LogHandler.getHandler(LogManager.logger).getLog().info("Checking for available Model Update");

                        SystemUpdater systemUpdater = new SystemUpdater();
                        UpdateRequest uResponse = systemUpdater.checkForModelUpdate(agentData, true);

                        // A model update is downloaded to the configured temp path only when it is
                        // both available and usable.
                        if (uResponse.updateAvailable && uResponse.updateUseable) {
                            systemUpdater.getModelUpdate(agentData, uResponse, agentData.getConfigHandler().getSystemConfig().getTempPath());
                        }
                        // Reached only when the check and any download did not throw, so a failing
                        // check does not by itself mark the run as checked.
                        checked |= true;
                    } catch (final Exception e) {
                        AgentErrorHandler.handleException(e);
                    }
                }

                if (AgentManager.getInstance().getConfigHandler(id).getUpdateConfig().isAutoAgentUpdate()) {
                    try {
                        LogHandler.getHandler(LogManager.logger).getLog().info("Checking for available Agent Update");

                        SystemUpdater systemUpdater = new SystemUpdater();
                        UpdateRequest uResponse = systemUpdater.checkForUpdatePackage(agentData, true);
                        // An agent package needs to be available, usable and of the agent-update
                        // product type; the JRE branch below tests only availability and product
                        // type.
                        if (uResponse.updateAvailable && uResponse.updateUseable && uResponse.productType == UpdateProductTypes.pelsaVelUpdate.getValue()) {
                            systemUpdater.getAgentUpdate(agentData, uResponse);

                        } else if (uResponse.updateAvailable && uResponse.productType == UpdateProductTypes.jreUpdate.getValue()) {
                            systemUpdater.getJREUpdate(agentData, uResponse, AgentBackendService.getInstance());
                        }
                        checked |= true;
                    } catch (final Exception e) {
                        AgentErrorHandler.handleException(e);
                    }
                }

                // Time is saved only if at least one check completed; UpdateReCheck compares
                // against this stored value.
                if (checked) {
                    // save checked time, we store it so we can skip till a certain time between checks
                    AgentManager.getInstance().getConfigHandler(id).getTasksRunned().setLastUpdateCheck(new Timestamp(new Date().getTime()));
                    AgentManager.getInstance().getConfigHandler(id).getTasksRunned().save(AgentManager.getInstance().getConfigHandler(id).getSystemConfig().getConfigPath(), true, true);
                }
            }

        } catch (final Exception e) {
            AgentErrorHandler.handleException(e);
        } finally {
            // Guarded because a run that lost the tryLock reaches this block without holding the
            // lock.
            if (this.getTaskLock().isHeldByCurrentThread()) {
                this.getTaskLock().unlock();
            }
            LockManager.getInstance().freeUpstreamTaskLock();
            LockManager.getInstance().freeDownstreamTaskLock();
            LockManager.getInstance().freeLocalAgentLock();
            LockManager.getInstance().freeSnmpLock();
            LockManager.getInstance().freeScanLock();
            LockManager.getInstance().freeTrackTaskLock();
        }

        // Always true; failures are only passed to AgentErrorHandler.
        return true;
    }

}
