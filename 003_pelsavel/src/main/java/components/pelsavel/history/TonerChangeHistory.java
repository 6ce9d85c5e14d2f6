/*
 * Record of one toner change on a device. It holds the device details, the toner and supply part,
 * counters and levels at insert and change, and the insert and change dates. It is marked for XML
 * output and the store mapper. tonerColorName adds a JSON property with the color's display name.
 * isColor and isMono classify the toner from its colorant flag and numeric color code.
 */
package components.pelsavel.history;

import com.fasterxml.jackson.annotation.JsonProperty;

import components.base.mapper.TimestampAdapter;
import components.common.enums.TonerColors;
import components.common.mapper.StoreMapper;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
public class TonerChangeHistory {
		
	public String tonerId;
	public int tonerChangeId;	
	public String deviceId;
	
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
	 * Starts at the unset color code until a real color is assigned.
	 */
	public int tonerColor = TonerColors.unset.getValue();
	
	public boolean isColorant = false;
	public String tonerDescription;
	public String tonerSerialNo;
	
	public String supplyPartNo;
	public String supplyPartDescription;
	
	@JsonProperty
	public String tonerColorName() { 
		return TonerColors.get(this.tonerColor).getDisplayValue(); 
		}
	
	public int supplyPagesReach = 0;
	public int supplyPagesCoverage = 5;
	public int pagesCoverage = 0;

	/**
	 * -99999 in these counters and levels marks a value not yet recorded.
	 */
	public long insertLifecount = -99999;
	public long changeLifecount = -99999;
	public long tonerLifecount = -99999;
	
	public long totalMonoInsert = -99999;
	public long totalColorInsert = -99999;
	
	public long totalMonoChange = -99999;
	public long totalColorChange = -99999;
	
	public long total = -99999;
	public long totalMono = -99999;
	public long totalColor = -99999;
	
	public int insertLevel = -99999;
	public int changeLevel = -99999;

	public boolean manualChange = false;
	
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp tonerInsertDate;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp tonerChangeDate;
	
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;


	/**
	 * A colorant with code 2 through 98 is color, and code 1 is mono. Code 0 or below, 99 or
	 * above, or a non-colorant supply is neither.
	 */
	public boolean isColor() {
		if (this.isColorant && this.tonerColor > 1 && this.tonerColor < 99)
			return true;
		else
			return false;
	}

	public boolean isMono() {
		if (this.isColorant && this.tonerColor == 1)
			return true;
		else
			return false;
	}
}
