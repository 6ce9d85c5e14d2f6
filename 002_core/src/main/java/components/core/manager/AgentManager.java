package components.core.manager;

import components.core.interfaces.IAgentHandlers;
import components.core.interfaces.IConfigHandler;
import components.core.interfaces.IContactHandler;
import components.core.interfaces.IDefinitionHandler;
import components.core.interfaces.IDeviceHandler;
import components.core.interfaces.ILicenseHandler;
import components.core.interfaces.INotificationHandler;
import components.core.interfaces.IStoreHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the agents of this process: each agent id maps to its handler holder
 */
public class AgentManager {

    protected static AgentManager instance;

    protected Map<String, IAgentHandlers> agentHandlerMap = new ConcurrentHashMap<>();

    private final boolean serverSite;
    private final boolean subAgent;

    protected AgentManager(boolean serverSite, boolean agentSite, boolean subAgent) {
        this.serverSite = serverSite;
        this.subAgent = subAgent;
    }

    public static AgentManager getInstance() {
        return instance;
    }

    public boolean isServerSite() {
        return serverSite;
    }

    public boolean isSubAgent() {
        return subAgent;
    }

    public IAgentHandlers getAgentHandlerHolder(String agentId) {
        return agentHandlerMap.get(agentId);
    }

    public IStoreHandler getStoreHandler(String agentId) throws Exception {
        IAgentHandlers handlers = getAgentHandlerHolder(agentId);
        return handlers != null ? handlers.getStoreHandler() : null;
    }

    public IStoreHandler getStoreHandler(String agentId, long threadId) throws Exception {
        IAgentHandlers handlers = getAgentHandlerHolder(agentId);
        return handlers != null ? handlers.getStoreHandler(threadId) : null;
    }

    public IConfigHandler getConfigHandler(String agentId) {
        IAgentHandlers handlers = getAgentHandlerHolder(agentId);
        return handlers != null ? handlers.getConfigHandler() : null;
    }

    public IDeviceHandler getDeviceHandler(String agentId) {
        IAgentHandlers handlers = getAgentHandlerHolder(agentId);
        return handlers != null ? handlers.getDeviceHandler() : null;
    }

    public IContactHandler getContactHandler(String agentId) {
        IAgentHandlers handlers = getAgentHandlerHolder(agentId);
        return handlers != null ? handlers.getContactHandler() : null;
    }

    public ILicenseHandler getLicenseHandler(String agentId) {
        IAgentHandlers handlers = getAgentHandlerHolder(agentId);
        return handlers != null ? handlers.getLicenseHandler() : null;
    }

    public IDefinitionHandler getDefinitionHandler(String agentId) {
        IAgentHandlers handlers = getAgentHandlerHolder(agentId);
        return handlers != null ? handlers.getDefinitionHandler() : null;
    }

    public INotificationHandler getNotificationHandler(String agentId) {
        IAgentHandlers handlers = getAgentHandlerHolder(agentId);
        return handlers != null ? handlers.getNotificationHandler() : null;
    }
}
