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
        objectChanges = new ObjectChangesList();
        try {
            objectChanges.getWriteLock();
            String filter = "";
            AgentManager.getInstance().getStoreHandler(agentId).fillObjectChanges(objectChanges, filter, null, 0, 0);
        } finally {
            objectChanges.releaseWriteLock();
        }
    }
}
