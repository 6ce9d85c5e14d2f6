/*
 * Extends counter history with fifty numbered counters, tc1 to tc50, and builds period differences
 * for them. buildCounterSum repeats the parent's work, copying device details from the end reading
 * and filling in the inherited counter sums. It also sets the end date and computes the 30-day
 * averages. Then buildTCounterSum sets each counter to end minus start. The parent's static
 * buildCounterSum is hidden, not overridden, so the declared argument types decide which version
 * runs.
 */
package components.pelsavel.history;

import java.sql.Timestamp;
import java.util.Date;

public class TCounterHistory extends CounterHistory {
	
	/**
	 * -99999 marks a counter with no reading; calculateCounterPair passes it through instead of
	 * subtracting it.
	 */
	public long tc1 = -99999;
	public long tc2 = -99999;
	public long tc3 = -99999;
	public long tc4 = -99999;
	public long tc5 = -99999;
	public long tc6 = -99999;
	public long tc7 = -99999;
	public long tc8 = -99999;
	public long tc9 = -99999;
	public long tc10 = -99999;
	public long tc11 = -99999;
	public long tc12 = -99999;
	public long tc13 = -99999;
	public long tc14 = -99999;
	public long tc15 = -99999;
	public long tc16 = -99999;
	public long tc17 = -99999;
	public long tc18 = -99999;
	public long tc19 = -99999;
	public long tc20 = -99999;
	public long tc21 = -99999;
	public long tc22 = -99999;
	public long tc23 = -99999;
	public long tc24 = -99999;
	public long tc25 = -99999;
	public long tc26 = -99999;
	public long tc27 = -99999;
	public long tc28 = -99999;
	public long tc29 = -99999;
	public long tc30 = -99999;
	public long tc31 = -99999;
	public long tc32 = -99999;
	public long tc33 = -99999;
	public long tc34 = -99999;
	public long tc35 = -99999;
	public long tc36 = -99999;
	public long tc37 = -99999;
	public long tc38 = -99999;
	public long tc39 = -99999;
	public long tc40 = -99999;
	public long tc41 = -99999;
	public long tc42 = -99999;
	public long tc43 = -99999;
	public long tc44 = -99999;
	public long tc45 = -99999;
	public long tc46 = -99999;
	public long tc47 = -99999;
	public long tc48 = -99999;
	public long tc49 = -99999;
	public long tc50 = -99999;
	
	
	/**
	 * Copies the same device fields as CounterHistory.buildCounterSum, so the two lists must be
	 * kept in step.
	 */
	public static TCounterHistory buildCounterSum(TCounterHistory start, TCounterHistory end) {
		
		TCounterHistory sum = new TCounterHistory();
		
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
		
		
		// The cast requires the inherited overload to return a TCounterHistory, such as the sum
		// passed in.
		sum = (TCounterHistory) buildCounterSum (start, end, sum);
		
		// getCounterEndDate and buildCounterAverage are inherited, so the end date and averages
		// follow the parent's rules exactly.
		sum.counterEndDate = end.getCounterEndDate();
		sum.buildCounterAverage();
		
		// Build TCounters
		sum = buildTCounterSum (start, end, sum);
				
		return sum;	
	}
	
	
	/**
	 * Change in one counter between two readings. Start 100 and end 150 gives 50. Start 150 and
	 * end 100 gives 0, so a counter that went down never yields a negative usage. A negative start
	 * or end, such as -99999, gives -99999.
	 */
	private static long calculateCounterPair(long start, long end) {
		
		if (end < 0 || start < 0) return -99999;

		// =- here is plain assignment of -start + end, that is, end - start.
		long res =- start + end;
		
		return (res>=0) ? res : 0;
	}
	

	/**
	 * Fills tc1 to tc50 on sum from the two readings and stamps recordTimestamp with the current
	 * time. A null sum is replaced by a fresh instance. If either reading is null, sum comes back
	 * with its counters and timestamp untouched.
	 */
	public static TCounterHistory buildTCounterSum(TCounterHistory start, 
			TCounterHistory end, TCounterHistory sum) {
		
		if (sum == null) sum = new TCounterHistory();
		
		if (end == null || start == null) return sum;
		
		// Each counter is computed on its own, so one missing reading leaves only that field at
		// -99999.
		sum.tc1 = calculateCounterPair(start.tc1, end.tc1);
		sum.tc2 = calculateCounterPair(start.tc2, end.tc2);
		sum.tc3 = calculateCounterPair(start.tc3, end.tc3);
		sum.tc4 = calculateCounterPair(start.tc4, end.tc4);
		sum.tc5 = calculateCounterPair(start.tc5, end.tc5);
		sum.tc6 = calculateCounterPair(start.tc6, end.tc6);
		sum.tc7 = calculateCounterPair(start.tc7, end.tc7);
		sum.tc8 = calculateCounterPair(start.tc8, end.tc8);
		sum.tc9 = calculateCounterPair(start.tc9, end.tc9);
		sum.tc10 = calculateCounterPair(start.tc10, end.tc10);
		
		sum.tc11 = calculateCounterPair(start.tc11, end.tc11);
		sum.tc12 = calculateCounterPair(start.tc12, end.tc12);
		sum.tc13 = calculateCounterPair(start.tc13, end.tc13);
		sum.tc14 = calculateCounterPair(start.tc14, end.tc14);
		sum.tc15 = calculateCounterPair(start.tc15, end.tc15);
		sum.tc16 = calculateCounterPair(start.tc16, end.tc16);
		sum.tc17 = calculateCounterPair(start.tc17, end.tc17);
		sum.tc18 = calculateCounterPair(start.tc18, end.tc18);
		sum.tc19 = calculateCounterPair(start.tc19, end.tc19);
		sum.tc20 = calculateCounterPair(start.tc20, end.tc20);
		
		sum.tc21 = calculateCounterPair(start.tc21, end.tc21);
		sum.tc22 = calculateCounterPair(start.tc22, end.tc22);
		sum.tc23 = calculateCounterPair(start.tc23, end.tc23);
		sum.tc24 = calculateCounterPair(start.tc24, end.tc24);
		sum.tc25 = calculateCounterPair(start.tc25, end.tc25);
		sum.tc26 = calculateCounterPair(start.tc26, end.tc26);
		sum.tc27 = calculateCounterPair(start.tc27, end.tc27);
		sum.tc28 = calculateCounterPair(start.tc28, end.tc28);
		sum.tc29 = calculateCounterPair(start.tc29, end.tc29);
		sum.tc30 = calculateCounterPair(start.tc30, end.tc30);
		
		sum.tc31 = calculateCounterPair(start.tc31, end.tc31);
		sum.tc32 = calculateCounterPair(start.tc32, end.tc32);
		sum.tc33 = calculateCounterPair(start.tc33, end.tc33);
		sum.tc34 = calculateCounterPair(start.tc34, end.tc34);
		sum.tc35 = calculateCounterPair(start.tc35, end.tc35);
		sum.tc36 = calculateCounterPair(start.tc36, end.tc36);
		sum.tc37 = calculateCounterPair(start.tc37, end.tc37);
		sum.tc38 = calculateCounterPair(start.tc38, end.tc38);
		sum.tc39 = calculateCounterPair(start.tc39, end.tc39);
		sum.tc40 = calculateCounterPair(start.tc40, end.tc40);
		
		sum.tc41 = calculateCounterPair(start.tc41, end.tc41);
		sum.tc42 = calculateCounterPair(start.tc42, end.tc42);
		sum.tc43 = calculateCounterPair(start.tc43, end.tc43);
		sum.tc44 = calculateCounterPair(start.tc44, end.tc44);
		sum.tc45 = calculateCounterPair(start.tc45, end.tc45);
		sum.tc46 = calculateCounterPair(start.tc46, end.tc46);
		sum.tc47 = calculateCounterPair(start.tc47, end.tc47);
		sum.tc48 = calculateCounterPair(start.tc48, end.tc48);
		sum.tc49 = calculateCounterPair(start.tc49, end.tc49);
		sum.tc50 = calculateCounterPair(start.tc50, end.tc50);
		
		// Set only when both readings exist; it records when this sum was built, not when the
		// counters were read.
		sum.recordTimestamp = new Timestamp(new Date().getTime());

		return sum;
	}
}
