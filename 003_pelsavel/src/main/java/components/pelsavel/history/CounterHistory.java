/*
 * Extends a print counter with device details and derived totals for one reporting period.
 * buildCounterSum copies the device details from the end reading and lets the inherited
 * three-argument overload fill in the counts. It then sets the period end date and computes 30-day
 * averages. Fields set to -99999 are unset.
 */
package components.pelsavel.history;

import components.base.mapper.TimestampAdapter;
import components.common.mapper.StoreMapper;
import components.core.device.PrintCounter;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
public class CounterHistory extends PrintCounter {
	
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

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp counterEndDate;
	
	/**
	 * -99999 marks a value never computed; each average keeps it when the dates are missing or its
	 * total is not positive.
	 */
	public long totalMonoAvarage = -99999;
	public long totalColorAvarage = -99999;
	public long totalCounterMono = -99999;
	public long totalCounterColor = -99999;

	public static CounterHistory buildCounterSum(CounterHistory start, CounterHistory end) {
		
		CounterHistory sum = new CounterHistory();
		
		sum.deviceId = end.deviceId;
		sum.counterId = end.counterId;
		sum.ipAddress = end.ipAddress;
		sum.name = end.name;
		sum.hostName = end.hostName;
		sum.manufacturer = end.manufacturer;
		sum.model = end.model;
		sum.location = end.location;
		sum.group = end.group;
		sum.serialNo = end.serialNo;
		sum.serviceId = end.serviceId;
		sum.inventoryNo = end.inventoryNo;
		sum.costCentre = end.costCentre;
		
		// The cast holds only if the inherited overload returns a CounterHistory, such as the sum
		// passed in.
		sum = (CounterHistory) buildCounterSum (start, end, sum);
		
		sum.counterEndDate = end.getCounterEndDate();
		
		sum.buildCounterAverage();
		
		return sum;	
	}
	
	/**
	 * Scales each total to a 30-day figure. For example, totalMono 600 over 20 days gives (600 /
	 * 20) * 30 = 900. Because days is a double, the division is not truncated before scaling.
	 */
	public void buildCounterAverage() {
		
		double days = 1;
		
		if (counterDate != null && counterCheckDate != null) {
			
				days = daysDifference(counterCheckDate, counterDate);

				// Readings on the same day, or a check date before counterDate, give zero or
				// negative days; counting them as one day keeps the average finite and
				// non-negative.
				if (days <= 0) days = 1;

				if (totalMono > 0)
					totalMonoAvarage = (long) ((totalMono / days) * 30);

				if (totalColor > 0)
					totalColorAvarage = (long) ((totalColor / days) * 30);
					
			}
		}

	/**
	 * Whole days from date2 to date1, truncated toward zero. For example, 36 hours gives 1, and
	 * date1 before date2 gives a negative result. MILLI_TO_DAY is 86,400,000, which fits in an
	 * int.
	 */
	protected int daysDifference(Date date1, Date date2) {

		final int MILLI_TO_DAY = 1000 * 60 * 60 * 24;
		return (int)((date1.getTime() - date2.getTime()) / MILLI_TO_DAY);
	
	}
	
	/**
	 * Returns counterDate when there is no check date. Returns counterCheckDate when both dates
	 * fall in the same calendar year and month, and counterDate otherwise. Both Calendars use the
	 * default time zone.
	 */
	protected Timestamp getCounterEndDate() {
		if (counterDate != null) {
			if (counterCheckDate == null)
				return counterDate;
			
			Calendar counterDateC = Calendar.getInstance();
			counterDateC.setTime(counterDate);
			
			Calendar counterCheckDateC = Calendar.getInstance();
			counterCheckDateC.setTime(counterCheckDate);
			
			if (counterDateC.get(Calendar.YEAR) == counterCheckDateC.get(Calendar.YEAR) && counterDateC.get(Calendar.MONTH) == counterCheckDateC.get(Calendar.MONTH)) 
				return counterCheckDate;
			else
				return counterDate;
			}
		// Without a counterDate, there is no end date.
		return null;
	}
}
