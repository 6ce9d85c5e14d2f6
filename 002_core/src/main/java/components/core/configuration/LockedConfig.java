/*
 * Base for configs whose saves must stop once shutdown begins: both save overloads check the
 * LockManager shutdown lock first, throw if it is set, and otherwise delegate to ConfigBase.
 * Subclasses get this check simply by extending the class.
 */
package components.core.configuration;

import components.common.configuration.ConfigBase;
import components.core.manager.LockManager;

public abstract class LockedConfig extends ConfigBase {
    private static final long serialVersionUID = 1L;

    @Override
    public synchronized void save(String path, boolean updateTimestamp, boolean writeBak) throws Exception {
        if (LockManager.getInstance().isShutDownLock()) {
            throw new Exception("System is shutting down. Config saving is locked");
        }
        super.save(path, updateTimestamp, writeBak);
    }

    @Override
    public synchronized void save(String path, boolean crypted, boolean updateTimestamp, boolean writeBak)
        throws Exception {
        if (LockManager.getInstance().isShutDownLock()) {
            throw new Exception("System is shutting down. Config saving is locked");
        }
        super.save(path, crypted, updateTimestamp, writeBak);
    }
}
