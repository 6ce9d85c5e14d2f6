/*
 * Adds an mqConnected value to the system state; Jackson serializes it from the live AMQ
 * connection status.
 */
package components.pelsavel.statistics;

import com.fasterxml.jackson.annotation.JsonProperty;

import components.common.objects.SystemState;
import components.pelsavel.amq.AmqManager;

public class AgentState extends SystemState {
    @JsonProperty
    public boolean mqConnected() {
        return AmqManager.getInstance().isConnected();
    }
}
