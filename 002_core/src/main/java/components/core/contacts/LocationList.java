package components.core.contacts;

import components.base.locking.ReadWriteLockList;
import components.base.log.LogManager;
import components.common.objectchanges.ObjectChangesList;
import components.core.interfaces.IAgentHandlers;

import java.util.logging.Logger;

/**
 * Locations of an agent
 */
public class LocationList extends ReadWriteLockList<Location> {
    private static final long serialVersionUID = 1L;

    public Location getById(String contactId) {
        for (Location l : this)
            if (l.contactId != null && l.contactId.equals(contactId))
                return l;
        return null;
    }

    /**
     * Merges locations received from the master: unknown ones are added, known ones take the remote values
     * except the properties changed here more recently than there
     */
    public void sync(LocationList remoteList, ObjectChangesList localChanges, ObjectChangesList remoteChanges,
            IAgentHandlers agentHandlers, Logger log) throws Exception {
        Logger logger = log != null ? log : LogManager.logger.getLogSync();
        getWriteLock();
        try {
            for (Location remote : remoteList) {
                Location local = getById(remote.contactId);
                if (local == null) {
                    add(remote);
                    logger.fine("Added location " + remote.contactId + " for agent " + agentHandlers.getAgentId());
                } else {
                    ObjectChangesList.syncPropertyChanges(local, localChanges.getMaxChanges(local.contactId, "Location"),
                            remote, remoteChanges.getMaxChanges(remote.contactId, "Location"));
                    set(indexOf(local), remote);
                    logger.fine("Updated location " + remote.contactId + " for agent " + agentHandlers.getAgentId());
                }
            }
        } finally {
            releaseWriteLock();
        }
    }
}
