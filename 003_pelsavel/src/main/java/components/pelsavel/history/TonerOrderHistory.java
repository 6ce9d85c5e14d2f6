/*
 * Record of one toner order across its life. It holds the agent, customer and device, the
 * contract, the toner and supply part ordered, and the counters and toner levels. It also holds
 * the estimate, then the order, sending, delivery and change status with their dates. Each
 * timestamp goes through TimestampAdapter for XML, and the class is marked for the store mapper.
 * getTonerColorName exposes the color's display name as an XML element.
 */
package components.pelsavel.history;

import components.base.mapper.TimestampAdapter;
import components.common.enums.TonerColors;
import components.common.mapper.StoreMapper;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
public class TonerOrderHistory {
	
	public String agentId;
	public String customerNo; 
	public String customerName; 
	public String tonerId;	
	
	public String tonerOrderId;
	public String orderRunId;
	public @XmlJavaTypeAdapter(TimestampAdapter.class) Timestamp orderRunDate;

	public String deviceId;
	
	public String name;
	public String hostName;
	public String ipAddress;
	public String manufacturer;
	public String model;
	public String location;
	public String group;
	public String servicePartner;
	public String serialNo;
	public String serviceId;
	public String inventoryNo;
	public String contractNo;
	public int contractType;
	public String contractTypeName;
	public String costCentre;
	
	public int tonerColor = TonerColors.unset.getValue();

	public String tonerDescription;
	
	public String supplyPartNo;
	public String supplyPartDescription;
	
	public int supplyPagesReach;
	
	/**
	 * Resolved from tonerColor on every call and written as an extra tonerColorName element.
	 */
	@XmlElement(name="tonerColorName")
	public String getTonerColorName() { 
		return TonerColors.get(this.tonerColor).getDisplayValue(); 
		}
	
	/**
	 * -99999 marks counters and levels with no reading. Fields without an initializer start at 0,
	 * false or null instead.
	 */
	public long deviceLifecount = -99999;
	
	public long total = -99999;
	public long totalMono = -99999;
	public long totalColor = -99999;
	
	public long changeLifecount = -99999;
	
	public long changeTotal = -99999;
	public long changeMono = -99999;
	public long changeColor = -99999;
	
	public int tonerLevel = -99999;
	public int insertTonerLevel = -99999;
	public int changeTonerLevel = -99999;
	
	public int pageCoverage = -99999;
	
	/**
	 * estimatedDays starts at -99998, not -99999 like the other numbers, so a test for an unset
	 * estimate must compare against -99998.
	 */
	public int estimatedDays = -99998;
	public @XmlJavaTypeAdapter(TimestampAdapter.class) Timestamp estimatedDate = null;
	public boolean manualOrder;
	public boolean packOrder;
	
	/**
	 * The cancel, send and change flags each pair with a date field below.
	 */
	public boolean orderCanceled = false;
	
	public @XmlJavaTypeAdapter(TimestampAdapter.class) Timestamp orderCanceledDate;
	
	public @XmlJavaTypeAdapter(TimestampAdapter.class) Timestamp tonerOrderDate;
	public @XmlJavaTypeAdapter(TimestampAdapter.class) Timestamp tonerOrderSendDate;
	
	public boolean packageSend;
	public boolean erpHandled;
	public @XmlJavaTypeAdapter(TimestampAdapter.class) Timestamp packageSendDate;
	public String packageNo;
	public String trackingLink;
	public String transportProvider;
	public String deliveryState;	
	public @XmlJavaTypeAdapter(TimestampAdapter.class) Timestamp deliveryDate;
	public String deliveryPerson;
	
	public boolean tonerChanged;
	public @XmlJavaTypeAdapter(TimestampAdapter.class) Timestamp tonerChangedDate;
	
	public int tonerChangeId;	
	
	public String tonerChangeSerialNo;
	public String tonerOrderSerialNo;
	
	public String externalOrderId;
	public String orderRemark;
	
	public @XmlJavaTypeAdapter(TimestampAdapter.class) Timestamp recordTimestamp;	
}
