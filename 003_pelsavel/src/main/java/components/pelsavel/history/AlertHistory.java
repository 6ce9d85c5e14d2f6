/*
 * Extends the device alert with copies of the device's name, network, model, location, grouping
 * and inventory details, and is marked for XML output and the store mapper.
 */
package components.pelsavel.history;

import components.common.mapper.StoreMapper;
import components.core.device.DeviceAlert;
import components.core.device.NetworkDevice;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@StoreMapper.Entity
public class AlertHistory extends DeviceAlert {
	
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
	public String costCentre;
	
	/**
	 * The parent device goes straight to the alert constructor, and the copied detail fields start
	 * null.
	 */
	public AlertHistory(NetworkDevice parent) {
		super(parent);
	}

}
