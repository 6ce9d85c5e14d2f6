package components.core.interfaces;

/**
 * Handler slot of an agent (see IAgentHandlers)
 */
public interface ISessionDataHandler {
}
