package components.core.interfaces;

import components.base.utils.CleanableThreadLocal;
import components.common.configuration.DatabaseConfig;
import components.common.notifications.IQueueManager;
import components.common.store.StoreIdManager;

public interface IAgentHandlers {

    public abstract void setConfigHandler(IConfigHandler configHandler);

    public abstract IConfigHandler initConfigHandler() throws Exception;

    public abstract IConfigHandler initConfigHandler(String customConfigPath) throws Exception;

    public abstract void resetStoreHandlers();

    public abstract void cleanStoreHandlers();

    public abstract void clearStoreHandlers();

    public abstract IStoreHandler initStoreHandler() throws Exception;

    public abstract IStoreHandler createStoreHandler() throws Exception;

    public abstract IStoreHandler initStoreHandler(long storeId) throws Exception;

    public abstract IStoreHandler initStoreHandler(DatabaseConfig databaseConfig) throws Exception;

    public abstract IStoreHandler getStoreHandler(DatabaseConfig databaseConfig) throws Exception;

    public abstract IStoreHandler getStoreHandler() throws Exception;

    public abstract IStoreHandler getStoreHandler(long storeId) throws Exception;

    public abstract CleanableThreadLocal<?> getStoresThreadLocal();

    public abstract void initLicenseHandler() throws Exception;

    public abstract void initHandlers(boolean waitForInit, boolean asServer, IQueueManager queueManager) throws Exception;

    public abstract void cleanupStoreHandlers() throws Exception;

    public abstract void setDatabaseConfig(DatabaseConfig databaseConfig);

    public abstract String getAgentId();

    public abstract void setAgentId(String agentId);

    public abstract String getSyncId();

    public abstract void setSyncId(String syncId);

    public abstract IDeviceHandler getDeviceHandler();

    public abstract void setDeviceHandler(IDeviceHandler deviceHandler);

    public abstract IAlertHandler getAlertHandler();

    public abstract void setAlertHandler(IAlertHandler alertHandler);

    public abstract IContactHandler getContactHandler();

    public abstract void setContactHandler(IContactHandler contactHandler);

    public abstract ILicenseHandler getLicenseHandler();

    public abstract void setLicenseHandler(ILicenseHandler licenseHandler);

    public abstract IDefinitionHandler getDefinitionHandler();

    public abstract void setDefinitionHandler(IDefinitionHandler definitionHandler);

    public abstract StoreIdManager getIdManager();

    public abstract void setIdManager(StoreIdManager idManager);

    public abstract ICommandHandler getCommandHandler();

    public abstract void setCommandHandler(ICommandHandler commandHandler);

    public abstract ISessionDataHandler getSessionDataHandler();

    public abstract void setSessionDataHandler(ISessionDataHandler sessionDataHandler);

    public abstract INotificationHandler getNotificationHandler();

    public abstract void setNotificationHandler(INotificationHandler notificationHandler);

    public abstract IEventHandler getEventHandler();

    public abstract void setEventHandler(IEventHandler eventHandler);

    public abstract boolean isSupportsThreading();

    public abstract void setSupportsThreading(boolean supportsThreading);

    public abstract boolean isResyncNeeded();

    public abstract void setResyncNeeded(boolean resyncNeeded);

    public abstract void setDisableOnNextSync(boolean disableOnNextSync);

    public abstract boolean isDisableOnNextSync();

    public abstract IConfigHandler getConfigHandler();

    public abstract DatabaseConfig getDatabaseConfig();

    public abstract boolean isDoCheckpoint();

}
