package components.pelsavel.handler;

import components.core.interfaces.ISessionDataHandler;

/**
 * Per-session data handler of one agent
 */
public class SessionDataHandler implements ISessionDataHandler {

    private final String agentId;

    private SessionDataHandler(String agentId) {
        this.agentId = agentId;
    }

    public static ISessionDataHandler getNewInstance(String agentId) throws Exception {
        return new SessionDataHandler(agentId);
    }
}
