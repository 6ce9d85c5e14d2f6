/*
 * Plain data point for a toner level chart. It holds an id, a date and an hour, a toner color and
 * name, and percent levels in slots 1 to 8 plus slot 99.
 */
package components.pelsavel.history;

import components.common.enums.TonerColors;
import components.common.mapper.StoreMapper;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@StoreMapper.Entity
public class TonerGraphicalHistory {
	
	public int dataId = 0;
	public double hour = -1;
	public Date levelDate;
	
	public int tonerColor = TonerColors.unset.getValue();
	public String tonerName = "";
	
	/**
	 * -1 marks a slot with no level reading; hour also starts at -1.
	 */
	public int tonerPercentLevel1 = -1;
	public int tonerPercentLevel2 = -1;
	public int tonerPercentLevel3 = -1;
	public int tonerPercentLevel4 = -1;
	public int tonerPercentLevel5 = -1;
	public int tonerPercentLevel6 = -1;
	public int tonerPercentLevel7 = -1;
	public int tonerPercentLevel8 = -1;

	public int tonerPercentLevel99 = -1;
}
