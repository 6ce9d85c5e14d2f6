package components.pelsavel.manager;

import components.pelsavel.interfaces.IAgentHandlers;
import components.pelsavel.interfaces.IConfigHandler;
import components.pelsavel.interfaces.IDeviceHandler;
import components.pelsavel.interfaces.IStoreHandler;

/**
 * Agent Manager used to reach other agents or init new one
 */
public class AgentManager extends components.core.manager.AgentManager
{

	/**
	 * Private so that instances come only from initInstance.
	 */
	private AgentManager(boolean serverSite, boolean agentSite, boolean subAgent) {
		super(serverSite, agentSite, subAgent);

	}

	/**
	 * Return access to handler for storage access
	 * Return agent Access specific store handler, depends on Thread id.
	 * 
	 * @param agentId - id of the registered agent
	 * @param threadId - thread id passed to the agent's store handler lookup
	 * @return store handler, or null if no agent is registered under agentId
	 */
	@Override
	public IStoreHandler getStoreHandler(String agentId, long threadId)
			throws Exception {

		// The map's values are cast to this package's handler type. An entry of another type fails
		// with ClassCastException. An unknown agentId yields null.
		IAgentHandlers agentHandler = (IAgentHandlers) agentHandlerMap.get(agentId);
		if (agentHandler != null) {
			return agentHandler.getStoreHandler(threadId);
		}
		return null;
	}

	@Override
	public IAgentHandlers getAgentHandlerHolder(String agentId) {
		return (IAgentHandlers) agentHandlerMap.get(agentId);
	}

	@Override
	public IStoreHandler getStoreHandler(String agentId)
			throws Exception {
		IAgentHandlers agentHandler = (IAgentHandlers) agentHandlerMap.get(agentId);
		if (agentHandler != null) {
			return agentHandler.getStoreHandler();
		}
		return null;
	}

	/**
	 * Only the first call creates the instance. Later calls ignore their flags and return the
	 * existing one.
	 */
	public static AgentManager initInstance(boolean serverSite, boolean agentSite, boolean subAgent) {
		if (instance == null) {
			instance = new AgentManager(serverSite, agentSite, subAgent);
		}
		return (AgentManager) instance;
	}

	/**
	 * The first handler registered for an agent id wins. A later handler with the same id is not
	 * stored, and the existing one is returned, so callers should use the return value.
	 */
	public synchronized IAgentHandlers addAgent(IAgentHandlers agentData) {
		if (!agentHandlerMap.containsKey(agentData.getAgentId())) {
			agentHandlerMap.put(agentData.getAgentId(), agentData);
			return agentData;
		}
		return (IAgentHandlers) agentHandlerMap.get(agentData.getAgentId());
	}

	@Override
	public IDeviceHandler getDeviceHandler(String agentId) {
		IAgentHandlers agentHandler = (IAgentHandlers) agentHandlerMap.get(agentId);
		if (agentHandler != null) {
			return agentHandler.getDeviceHandler();
		}
		return null;
	}

	@Override
	public IConfigHandler getConfigHandler(String agentId) {
		IAgentHandlers agentHandler = (IAgentHandlers) agentHandlerMap.get(agentId);
		if (agentHandler != null) {
			return agentHandler.getConfigHandler();
		}
		return null;
	}

	/**
	 * Returns null until initInstance has run.
	 */
	public static AgentManager getInstance() {
		return (AgentManager)instance;
	}

}
