package components.pelsavel.handler;

import components.core.interfaces.IEventHandler;

/**
 * Device event handler of one agent
 */
public class EventHandler implements IEventHandler {

    private final String agentId;

    private EventHandler(String agentId) {
        this.agentId = agentId;
    }

    public static IEventHandler getNewInstance(String agentId) throws Exception {
        return new EventHandler(agentId);
    }
}
