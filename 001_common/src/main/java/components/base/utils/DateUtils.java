package components.base.utils;

import java.util.Date;

public class DateUtils {

	/**
	 * Minutes from d2 to d1 (negative when d1 is earlier).
	 */
	public static int getMinuteDifference(Date d1, Date d2) {
		return (int) ((d1.getTime() - d2.getTime()) / 60000L);
	}
}
