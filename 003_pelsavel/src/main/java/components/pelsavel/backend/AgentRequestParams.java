/*
 * Request parameters whose agent id falls back to the current config's agent, and which look up
 * and cache that agent's handler holder on demand.
 */
package components.pelsavel.backend;

import components.base.utils.StringUtils;
import components.common.backend.RequestParams;
import components.core.locale.ThreadLocalizer;
import components.core.manager.ConfigManager;
import components.pelsavel.interfaces.IAgentHandlers;
import components.pelsavel.manager.AgentManager;

import javax.servlet.http.HttpServletRequest;

/**
 * Request parameters with access to the handler interfaces from
 * the {@link AgentManager}
 */
public class AgentRequestParams extends RequestParams {
	private IAgentHandlers agentData;

	public AgentRequestParams(HttpServletRequest req) throws Exception {
		super(req);
	}

	public void parse(HttpServletRequest req) throws Exception {
		super.parse(req);
		
		// An empty agent id from the request is replaced by the current config's agent; with no
		// current config, a localized missing-agent-id error is thrown.
		if (StringUtils.isNullOrEmpty(agentId)) {
			if (ConfigManager.getCurrentConfig() == null)
				throw new Exception(ThreadLocalizer.getRestLocalizer().missingAgentId);
			agentId = ConfigManager.getCurrentConfig().getAgentId();
		}
	}

	/**
	 * @return the agentData
	 * @throws Exception
	 */
	public IAgentHandlers getAgentData() throws Exception {
		// Resolved once per instance, and later calls return the cached holder; the agent id
		// fallback is repeated in case agentId is empty at this point.
		if (agentData == null) {
			if (StringUtils.isNullOrEmpty(agentId)) {
				if (ConfigManager.getCurrentConfig() == null)
					throw new Exception(ThreadLocalizer.getRestLocalizer().missingAgentId);
				agentId = ConfigManager.getCurrentConfig().getAgentId();
			}
			agentData = AgentManager.getInstance().getAgentHandlerHolder(agentId);
			// An agent id the AgentManager does not know is reported as a localized
			// unknown-agent-id error.
			if (agentData == null)
				throw new Exception(ThreadLocalizer.getRestLocalizer().unknownAgentId);
		}
		return agentData;
	}
}
