/*
 * Extends a device event with customer and address details, and adds XML elements for the display
 * names of the event's level and type codes.
 */
package components.pelsavel.history;

import components.common.events.FleetEventLevel;
import components.common.events.FleetEventTypes;
import components.core.events.DeviceEvent;

import javax.xml.bind.annotation.XmlElement;

public class EventHistory extends DeviceEvent {

	public String customerNo; 
	public String customerName; 
	
	public String group;
	public String address1;
	public String address2;
		

	public EventHistory(String agentId) {
		super(agentId);
	}

	/**
	 * Protected, so outside code must supply an agent id, while subclasses can still call it.
	 */
	protected EventHistory() {
		super();	
	}
	
	/**
	 * Looked up on every call from the numeric eventLevel through FleetEventLevel; nothing is
	 * stored.
	 */
	@XmlElement(name="eventLevelDesc")
	public String eventLevelDesc () {
		return FleetEventLevel.get(this.eventLevel).getDisplayValue();
	}
	
	@XmlElement(name="eventTypeDesc")
	public String eventTypeDesc () {
		return FleetEventTypes.get(this.eventType).getDisplayValue();
	}

}
