package components.core.device.list;

import components.base.locking.ReadWriteLockList;
import components.core.device.NetworkDevice;
import components.core.device.SupplyPart;
import components.core.device.Toner;

/**
 * Supply parts (articles) known to an agent.
 */
public class SupplyPartList extends ReadWriteLockList<SupplyPart> {
    private static final long serialVersionUID = 1L;

    public SupplyPart getById(String partId) throws InterruptedException {
        if (partId == null) return null;
        getReadLock();
        try {
            for (SupplyPart p : this) {
                if (partId.equals(p.partId)) {
                    return p;
                }
            }
        } finally {
            releaseReadLock();
        }
        return null;
    }

    /** the part made for this toner of this device, null if none */
    public SupplyPart find(NetworkDevice device, Toner toner) throws InterruptedException {
        getReadLock();
        try {
            for (SupplyPart p : this) {
                if (p.matches(device, toner)) {
                    return p;
                }
            }
        } finally {
            releaseReadLock();
        }
        return null;
    }

    public void delete(SupplyPart part) throws InterruptedException {
        if (part == null) return;
        getWriteLock();
        try {
            removeIf(p -> p.partId != null && p.partId.equals(part.partId));
        } finally {
            releaseWriteLock();
        }
    }

    /** puts the part in place of the stored one with the same id (adds it if there is none) */
    public void replace(SupplyPart part) throws InterruptedException {
        getWriteLock();
        try {
            for (int i = 0; i < size(); i++) {
                if (get(i).partId != null && get(i).partId.equals(part.partId)) {
                    set(i, part);
                    return;
                }
            }
            add(part);
        } finally {
            releaseWriteLock();
        }
    }
}
