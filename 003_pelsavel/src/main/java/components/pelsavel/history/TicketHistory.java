/*
 * Extends a ticket with agent, customer and device details. It adds three XML elements giving
 * display names for the ticket's severity level, training level and alert group codes.
 */
package components.pelsavel.history;

import components.core.device.enums.AlertGroups;
import components.core.device.enums.AlertServerityLevels;
import components.core.device.enums.AlertTrainingLevels;
import components.core.device.tickets.Ticket;

import javax.xml.bind.annotation.XmlElement;

public class TicketHistory extends Ticket {
	
	/**
	 * Plain copies of agent, customer and device details. They start null, and nothing in this
	 * class fills them.
	 */
	public String agentId;
	public String customerNo; 
	public String customerName; 
	public String name;
	public String hostName;
	public String ipAddress;
	public String manufacturer;
	public String model;
	public String location;
	public String group;
	public String serialNo;
	public String serviceId;
	public String inventoryNo;

	
	/**
	 * Each description is looked up through its enum on every call, using the numeric code in the
	 * inherited ticket fields, and is written as a separate XML element.
	 */
	@XmlElement(name="ticketServerityLevelDesc")
	public String ticketServerityLevelDesc () {
		return AlertServerityLevels.get(this.ticketServerityLevel).getDisplayValue();
	}
	
	@XmlElement(name="ticketTrainingLevelDesc")
	public String ticketTrainingLevelDesc () {
		return AlertTrainingLevels.get(this.ticketTrainingLevel).getDisplayValue();
	}
	
	@XmlElement(name="ticketAlertGroupDesc")
	public String ticketAlertGroupDesc () {
		return AlertGroups.get(this.ticketAlertGroup).getDisplayValue();
	}

}
