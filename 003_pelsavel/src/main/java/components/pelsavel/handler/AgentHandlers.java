/*
 * Holds, for one agent, the handlers that agent works with: a config handler, store handlers kept
 * in a CleanableThreadLocal container, and cached handlers for devices, contacts, licenses,
 * definitions, commands, session data, events and notifications. Store handlers are created
 * lazily: getStoreHandler calls one of the initStoreHandler methods. Those methods share one
 * StoreIdManager and the stored DatabaseConfig. The data store of the handler just created sets
 * supportsThreading, which decides whether lookups use key 1, a caller key or the unkeyed slot.
 * initLicenseHandler must run before initHandlers when devices are loaded. The reset, clean and
 * clear methods close or drop the store handlers and the id manager.
 */
package components.pelsavel.handler;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.CleanableThreadLocal;
import components.common.configuration.DatabaseConfig;
import components.common.notifications.IQueueManager;
import components.common.objectchanges.ObjectChangesList;
import components.common.store.StoreIdManager;
import components.core.interfaces.IAlertHandler;
import components.core.interfaces.ICommandHandler;
import components.core.interfaces.IContactHandler;
import components.core.interfaces.IDefinitionHandler;
import components.core.interfaces.IEventHandler;
import components.core.interfaces.ILicenseHandler;
import components.core.interfaces.INotificationHandler;
import components.core.interfaces.ISessionDataHandler;
import components.core.manager.LockManager;
import components.pelsavel.interfaces.IAgentHandlers;
import components.pelsavel.interfaces.IConfigHandler;
import components.pelsavel.interfaces.IDeviceHandler;
import components.pelsavel.interfaces.IStoreHandler;
import components.pelsavel.store.AgentStoreIdManager;

import java.nio.file.Paths;

public class AgentHandlers implements IAgentHandlers {

    private String agentId = null;
    private String syncId = null;
    /*cached agent handlers*/
    private IDeviceHandler deviceHandler;
    private IConfigHandler configHandler;

    /*dbstore handlers*/
    private IContactHandler contactHandler;
    private ILicenseHandler licenseHandler;
    /**
     * Holds one store handler per key. Each container is built with a StoreRemovedListener, which
     * closes a handler when the container reports that it was removed.
     */
    private CleanableThreadLocal<IStoreHandler> storeHandler;
    private IDefinitionHandler definitionHandler;
    private StoreIdManager idManager;
    private DatabaseConfig databaseConfig;
    private ICommandHandler commandHandler;
    private ISessionDataHandler sessionDataHandler;
    private IEventHandler eventHandler;
    private INotificationHandler notificationHandler;
    private final boolean doCheckpoint = false;
    /**
     * Taken from the data store of the most recently created registered handler. When true,
     * getStoreHandler() reads key 1 and getStoreHandler(long) gives each key its own handler.
     */
    private boolean supportsThreading = false;
    private boolean resyncNeeded = false;
    private boolean disableOnNextSync = false; //will be true if this instance should be disabled on next sync

    /**
     * Callback for the store container. On removal it closes the store and logs the thread and the
     * count the container reports; on addition it only logs.
     */
    private class StoreRemovedListener implements CleanableThreadLocal.RemoveListener<IStoreHandler> {

        @Override
        public void threadVarRemoved(IStoreHandler store, String threadName, long threadId, int remaining) {
            // Close failures go to ErrorHandler instead of being thrown, so they never propagate
            // to the container that invoked this callback.
            try {
                store.close();
            } catch (Exception e) {
                ErrorHandler.handleException(e);
            }
            // Logging has its own try, so a logger failure is swallowed after the close has
            // already happened.
            try {
                LogManager.logger.getLogPerformance().fine("Agent: " + agentId + " ThreadDB closed for: " + threadName + " ID:" + threadId);
                LogManager.logger.getLogPerformance().fine("Agent: " + agentId + " remaining ThreadDBs: " + remaining);
            } catch (Exception e) {
            }
        }

        @Override
        public void threadVarAdded(IStoreHandler object, String threadName, long threadId, int remaining) {
            // Logs the current thread instead of the threadName argument, and reads the count from
            // the container again instead of using the remaining argument.
            LogManager.logger.getLogPerformance().fine("Agent: " + agentId + " ThreadDB opened for: " + Thread.currentThread().getName() + " ID:" + Thread.currentThread().getId());
            LogManager.logger.getLogPerformance().fine("Agent: " + agentId + " current ThreadDBs: " + storeHandler.remaining());
        }
    }

    public AgentHandlers(String agentId) {
        this.agentId = agentId;
        // Every container gets a fresh StoreRemovedListener. resetStoreHandlers and
        // cleanStoreHandlers repeat this, so replacement containers also close stores on removal.
        this.storeHandler = new CleanableThreadLocal<IStoreHandler>(new StoreRemovedListener(),IStoreHandler.class);
    }

    /**
     * Sets the configHandler
     *
     * @param configHandler
     */
    public void setConfigHandler(components.core.interfaces.IConfigHandler configHandler) {
        // The cast requires the given core handler to also implement the pelsavel IConfigHandler;
        // otherwise a ClassCastException is thrown.
        this.configHandler = (IConfigHandler) configHandler;
    }

    /**
     * Initializes the related ConfigHandler
     *
     * @throws Exception
     */
    @Override
    public IConfigHandler initConfigHandler() throws Exception {
        // The base path is the process working directory, resolved to an absolute path.
        this.configHandler = ConfigHandler.getNewInstance(Paths.get("").toAbsolutePath().toString(), agentId);
        return this.configHandler;
    }

    /**
     * Initializes the related ConfigHandler
     *
     * @param basePath
     * @throws Exception
     */
    @Override
    public IConfigHandler initConfigHandler(String basePath) throws Exception {
        this.configHandler = ConfigHandler.getNewInstance(basePath, agentId);
        return this.configHandler;
    }

    @Override
    public void resetStoreHandlers() {
        // Dropping the id manager makes the next initStoreHandler or createStoreHandler build a
        // new AgentStoreIdManager.
        idManager = null;

        // Each handler is closed explicitly, and close errors are reported without stopping the
        // loop, so one failing store does not keep the others open.
        for (IStoreHandler store : storeHandler.getValues()) {
            try {
                store.close();
            } catch (Exception e) {
                ErrorHandler.handleException(e);
            }
        }
        // The old container is replaced, not cleared. The new one starts empty, so the next
        // getStoreHandler creates fresh handlers.
        storeHandler = new CleanableThreadLocal<IStoreHandler>(new StoreRemovedListener(), IStoreHandler.class);
    }

    public void cleanStoreHandlers() {
        idManager = null;
        // Stores are not closed in this method itself; only clear() is called on the container
        // before it is replaced.
        storeHandler.clear();
        storeHandler = new CleanableThreadLocal<IStoreHandler>(new StoreRemovedListener(), IStoreHandler.class);
    }

    public void clearStoreHandlers() {
        idManager = null;

        boolean checkpoint = false;

        // Each store is closed, with errors reported store by store; afterwards the container is
        // cleared and dropped.
        for (IStoreHandler store : storeHandler.getValues()) {
            if (checkpoint) {
                try {
                    store.getStore().getDataStore().checkpointDb(false);
                    checkpoint = false;
                } catch (Exception e) {
                    ErrorHandler.handleException(e);
                }
            }
            try {
                store.close();
            } catch (Exception e) {
                ErrorHandler.handleException(e);
            }
        }
        storeHandler.clear();
        // Unlike resetStoreHandlers and cleanStoreHandlers, no new container is created, so this
        // instance holds no store container afterwards.
        storeHandler = null;

    }

    /**
     * Initializes the associated store handler
     *
     * @throws Exception
     */
    @Override
    public IStoreHandler initStoreHandler() throws Exception {
        // The same id manager is shared by every store handler created until a reset or clean
        // drops it.
        if (idManager == null) {
            idManager = new AgentStoreIdManager();
        }
        IStoreHandler handler = StoreHandler.getNewInstance(this.agentId, this.idManager, databaseConfig);
        // The new handler's data store sets the threading flag, which picks the slot. Threaded
        // stores go under key 1, the slot getStoreHandler() reads when threading is on; other
        // stores go in the unkeyed slot.
        supportsThreading = handler.getStore().getDataStore().supportsThreading;
        if (supportsThreading) {
            storeHandler.set(handler, 1);
        } else {
            storeHandler.set(handler);
        }
        return handler;
    }

    @Override
    public IStoreHandler createStoreHandler() throws Exception {
        if (idManager == null) {
            idManager = new AgentStoreIdManager();
        }
        // The handler is returned without being put in the container or changing
        // supportsThreading, so no method here closes it; closing is left to the caller.
        return StoreHandler.getNewInstance(this.agentId, this.idManager, databaseConfig);
    }

    /**
     * Initializes the associated store handler
     *
     * @param threadId
     * @return
     * @throws Exception
     */
    @Override
    public IStoreHandler initStoreHandler(long threadId) throws Exception {
        if (idManager == null) {
            idManager = new AgentStoreIdManager();
        }

        // Registers a new handler under the given key: 1 for the shared handler, or the key passed
        // to getStoreHandler(long).
        storeHandler.set(StoreHandler.getNewInstance(this.agentId, this.idManager, databaseConfig), threadId);

        LogManager.logger.getLogPerformance().fine("Agent: " + agentId + " ThreadDB added for: " + Thread.currentThread().getName() + " ID:" + Thread.currentThread().getId());
        LogManager.logger.getLogPerformance().fine("Agent: " + agentId + " remaining ThreadDBs: " + storeHandler.remaining());
        // The flag is refreshed from this handler, so the store of the latest created handler
        // decides the mode for all later lookups.
        supportsThreading = storeHandler.get(threadId).getStore().getDataStore().supportsThreading;

        return storeHandler.get(threadId);
    }

    @Override
    public IStoreHandler initStoreHandler(DatabaseConfig databaseConfig) throws Exception {
        if (idManager == null) {
            idManager = new AgentStoreIdManager();
        }
        // The config is kept, so handlers later created by the other init methods use it too.
        this.databaseConfig = databaseConfig;
        // Goes to the unkeyed slot whatever the threading mode.
        storeHandler.set(StoreHandler.getNewInstance(this.agentId, this.idManager, databaseConfig));
        supportsThreading = storeHandler.get().getStore().getDataStore().supportsThreading;
        return storeHandler.get();
    }

    /**
     * Initializes the associated license handler
     *
     * @throws Exception
     */
    @Override
    public void initLicenseHandler() throws Exception {
        // Must run before initHandlers(true, ...), which calls resetLicenses on this handler.
        licenseHandler = LicenseHandler.getNewInstance(this.agentId);
    }

    /**
     * Initializes caching of the common handlers
     *
     * @param loadDevices wheter devices should be loaded upon starting up
     * @throws Exception
     */
    @Override
    public void initHandlers(boolean loadDevices, boolean setupDefaults, IQueueManager queueManager) throws Exception {
        // A fresh change list is attached to the store while the handlers are created and device
        // data is loaded, and it is detached at the end.
        getStoreHandler().getStore().changelist = new ObjectChangesList();
        definitionHandler = DefinitionHandler.getNewInstance(agentId);
        contactHandler = ContactHandler.getNewInstance(agentId, setupDefaults);
        deviceHandler = DeviceHandler.getNewInstance(agentId);
        commandHandler = CommandHandler.getNewInstance(agentId);
        sessionDataHandler = SessionDataHandler.getNewInstance(agentId);
        eventHandler = EventHandler.getNewInstance(agentId);
        notificationHandler = NotificationHandler.getNewInstance(agentId);
        // Only when devices are loaded are licenses reset and then device data initialized; this
        // needs licenseHandler to be set already.
        if (loadDevices) {
            licenseHandler.resetLicenses();
            deviceHandler.initData();
        }
        getStoreHandler().getStore().changelist = null;
    }

    /**
     * Gets the associated store handler
     *
     * @return IStoreHandler
     * @throws Exception
     */
    @Override
    public synchronized IStoreHandler getStoreHandler() throws Exception {
        // The shutdown lock is checked before any lookup or creation, so no store handler is
        // opened while the system shuts down.
        if (LockManager.getInstance().isShutDownLock()) {
            throw new Exception("System is shutting down. Database access is locked");
        }
        // supportsThreading is false until a handler has been created, so the first call goes
        // through initStoreHandler() on the unkeyed path.
        if (supportsThreading) {
            if (storeHandler.get(1) == null) {
                initStoreHandler(1);
            }
            return storeHandler.get(1);
        } else {
            if (storeHandler.get() == null) {
                initStoreHandler();
            }
            return storeHandler.get();
        }
    }

    @Override
    public synchronized IStoreHandler getStoreHandler(long threadId) throws Exception {
        if (LockManager.getInstance().isShutDownLock()) {
            throw new Exception("System is shutting down. Database access is locked");
        }
        // Only threaded stores get per-key handlers. For example, with supportsThreading false,
        // getStoreHandler(42) returns the same handler as getStoreHandler().
        if (supportsThreading) {
            if (storeHandler.get(threadId) == null) {
                initStoreHandler(threadId);
            }
            return storeHandler.get(threadId);
        } else {
            return getStoreHandler();
        }
    }

    @Override
    public synchronized void cleanupStoreHandlers() throws Exception {
        // Hands cleanup to the container while holding this object's lock, the same lock the
        // getStoreHandler methods take.
        storeHandler.cleanUp();
    }

    @Override
    public synchronized IStoreHandler getStoreHandler(DatabaseConfig databaseConfig) throws Exception {
        if (LockManager.getInstance().isShutDownLock()) {
            throw new Exception("System is shutting down. Database access is locked");
        }
        // The given config is used only when the unkeyed slot is empty. If a handler is already
        // there, it is returned and the config is ignored.
        if (storeHandler.get() == null) {
            initStoreHandler(databaseConfig);
        }
        return storeHandler.get();
    }

    @Override
    protected void finalize() throws Throwable {
        storeHandler = null;
        idManager = null;
        super.finalize();
    }

    /**
     * Returns the live container. After a reset or clean, callers see the replacement only by
     * calling this again.
     */
    public CleanableThreadLocal<IStoreHandler> getStoresThreadLocal() {
        return storeHandler;
    }

    /**
     * Only store handlers created after this call get the new config; existing handlers are not
     * rebuilt.
     */
    public synchronized void setDatabaseConfig(DatabaseConfig databaseConfig) {
        this.databaseConfig = databaseConfig;
    }

    //region: getters/setters
    @Override
    public synchronized String getAgentId() {
        return agentId;
    }

    public synchronized void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public synchronized String getSyncId() {
        return syncId;
    }

    public synchronized void setSyncId(String syncId) {
        this.syncId = syncId;
    }

    @Override
    public synchronized IDeviceHandler getDeviceHandler() {
        return deviceHandler;
    }

    public synchronized void setDeviceHandler(components.core.interfaces.IDeviceHandler deviceHandler) {
        this.deviceHandler = (IDeviceHandler) deviceHandler;
    }

    @Override
    public synchronized IAlertHandler getAlertHandler() {
        return null;
    }

    public synchronized void setAlertHandler(IAlertHandler alertHandler) {
    }

    @Override
    public synchronized IContactHandler getContactHandler() {
        return contactHandler;
    }

    public synchronized void setContactHandler(IContactHandler contactHandler) {
        this.contactHandler = contactHandler;
    }

    @Override
    public synchronized ILicenseHandler getLicenseHandler() {
        return licenseHandler;
    }

    public synchronized void setLicenseHandler(ILicenseHandler licenseHandler) {
        this.licenseHandler = licenseHandler;
    }

    @Override
    public synchronized IDefinitionHandler getDefinitionHandler() {
        return definitionHandler;
    }

    public synchronized void setDefinitionHandler(IDefinitionHandler definitionHandler) {
        this.definitionHandler = definitionHandler;
    }

    public synchronized StoreIdManager getIdManager() {
        return idManager;
    }

    public synchronized void setIdManager(StoreIdManager idManager) {
        this.idManager = idManager;
    }

    @Override
    public synchronized ICommandHandler getCommandHandler() {
        return commandHandler;
    }

    public synchronized void setCommandHandler(ICommandHandler commandHandler) {
        this.commandHandler = commandHandler;
    }

    @Override
    public synchronized ISessionDataHandler getSessionDataHandler() {
        return sessionDataHandler;
    }

    public synchronized void setSessionDataHandler(ISessionDataHandler sessionDataHandler) {
        this.sessionDataHandler = sessionDataHandler;
    }

    @Override
    public synchronized INotificationHandler getNotificationHandler() {
        return notificationHandler;
    }

    public synchronized void setNotificationHandler(INotificationHandler notificationHandler) {
        this.notificationHandler = notificationHandler;
    }

    public synchronized IEventHandler getEventHandler() {
        return eventHandler;
    }

    public synchronized void setEventHandler(IEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public synchronized boolean isSupportsThreading() {
        return supportsThreading;
    }

    /**
     * Overrides the flag taken from the data store. It changes which slot getStoreHandler reads
     * but does not move existing handlers.
     */
    public synchronized void setSupportsThreading(boolean supportsThreading) {
        this.supportsThreading = supportsThreading;
    }

    public synchronized boolean isResyncNeeded() {
        return resyncNeeded;
    }

    @Override
    public synchronized void setResyncNeeded(boolean resyncNeeded) {
        this.resyncNeeded = resyncNeeded;
    }

    @Override
    public synchronized IConfigHandler getConfigHandler() {
        return configHandler;
    }

    public synchronized DatabaseConfig getDatabaseConfig() {
        return databaseConfig;
    }

    public synchronized boolean isDoCheckpoint() {
        return doCheckpoint;
    }

    public synchronized boolean isDisableOnNextSync() {
        return disableOnNextSync;
    }

    public synchronized void setDisableOnNextSync(boolean disableOnNextSync) {
        this.disableOnNextSync = disableOnNextSync;
    }

    //endregion

}
