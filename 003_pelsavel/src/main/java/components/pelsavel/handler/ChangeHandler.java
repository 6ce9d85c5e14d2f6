/*
 * Loads an agent's object changes from its store handler into a fresh ObjectChangesList when the
 * instance is created, and keeps that list behind synchronized accessors.
 */
package components.pelsavel.handler;

import components.common.objectchanges.ObjectChangesList;
import components.pelsavel.manager.AgentManager;

@Deprecated
public class ChangeHandler {

    protected String agentId;
    private ObjectChangesList objectChanges = new ObjectChangesList();


    private ChangeHandler() {
    }

    public static ChangeHandler getNewInstance(String agentId) throws Exception {
        ChangeHandler instance = new ChangeHandler();
        instance.agentId = agentId;
        instance.loadChanges();
        return instance;
    }

    public synchronized ObjectChangesList getObjectChanges() {
        return objectChanges;
    }

    public synchronized void setObjectChanges(ObjectChangesList objectChanges) {
        this.objectChanges = objectChanges;
    }

    public void loadChanges() throws Exception {
        // The new list is filled under its own write lock, released in finally, and swapped in
        // only after filling succeeds, so a failure leaves the previous list in place.
        ObjectChangesList changes = new ObjectChangesList();
        try {
            changes.getWriteLock();
            String filter = "";
            AgentManager.getInstance().getStoreHandler(agentId).fillObjectChanges(changes, filter, null, 0, 0);
        } finally {
            changes.releaseWriteLock();
        }
        setObjectChanges(changes);
    }
}
