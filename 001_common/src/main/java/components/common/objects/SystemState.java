package components.common.objects;

/**
 * Base of the JSON state objects a system reports (see AgentState); subclasses add their @JsonProperty values.
 */
public class SystemState {
}
