package components.base.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class StringUtils {

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * Also true for a blank text and for "0" (an id that is not set).
	 */
	public static boolean isNullOrEmptyOrZero(String s) {
		return s == null || s.trim().isEmpty() || s.trim().equals("0");
	}

	public static String getUUIDString() {
		return UUID.randomUUID().toString();
	}

	public static boolean isEqualTextCI(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static boolean isNumeric(String s) {
		return s != null && s.matches("[-+]?\\d+(\\.\\d+)?");
	}

	/**
	 * Date and time for file names, e.g. 20240131_235959.
	 */
	public static String formatDateTimeLong(Date date) {
		return new SimpleDateFormat("yyyyMMdd_HHmmss").format(date);
	}

	/**
	 * Date and minutes for file names, e.g. 20240131_2359.
	 */
	public static String formatDateTimeShort(Date date) {
		return new SimpleDateFormat("yyyyMMdd_HHmm").format(date);
	}

	public static String padLeft(String s, String padChar, int len) {
		StringBuilder sb = new StringBuilder(s == null ? "" : s);
		while (sb.length() < len)
			sb.insert(0, padChar);
		return sb.toString();
	}

	public static String padRight(String s, int len) {
		StringBuilder sb = new StringBuilder(s == null ? "" : s);
		while (sb.length() < len)
			sb.append(' ');
		return sb.toString();
	}
}
