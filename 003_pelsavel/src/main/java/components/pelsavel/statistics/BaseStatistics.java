/*
 * Shared helpers for statistics classes that build SQL for the agent's data store. The constructor
 * keeps the store handler and copies the store's boolean literals into static fields. The date
 * helpers fill %s placeholders in SQL templates with day-start or day-end timestamps. Field
 * wrappers apply the store's own function templates, parseFilter rewrites column names in filter
 * text, and the rest compute date differences.
 */
package components.pelsavel.statistics;

import components.pelsavel.interfaces.IStoreHandler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BaseStatistics {
    protected IStoreHandler store;
    /**
     * Uses the device's own contact unless it is '-1', in which case the device group's contact
     * applies.
     */
    protected static final String contactIdWhere = "case when devices.contactId = '-1' then devicegroups.contactId else devices.contactId end";
    /**
     * Static and overwritten by every constructor call, so all instances share the last store's
     * values.
     */
    protected static String trueString = "";
    protected static String falseString = "";
    protected static String trueValue = "";
    protected static String falseValue = "";

    protected BaseStatistics(IStoreHandler store) {
        this.store = store;
        trueString = store.getStore().getDataStore().trueString;
        falseString = store.getStore().getDataStore().falseString;
        trueValue = store.getStore().getDataStore().trueValue;
        falseValue = store.getStore().getDataStore().falseValue;
    }

    protected String getDateSqlBetween(String sql, Date startDate, Date endDate) {
        // Digits and colons are literal in SimpleDateFormat, so 5 March 2024 formats as
        // "2024-03-05 00:00:00"; the template needs two %s, start then end.
        SimpleDateFormat formatStart = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
        SimpleDateFormat formatEnd = new SimpleDateFormat("yyyy-MM-dd 23:59:59");
        String d1 = formatStart.format(startDate);
        String d2 = formatEnd.format(endDate);
        return String.format(sql, d1, d2);
    }

    /**
     * Same output as getDateSqlStart: the date at midnight, filled into one %s.
     */
    protected String getDateSql(String sql, Date aDate) {
        SimpleDateFormat formatStart = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
        String d1 = formatStart.format(aDate);
        return String.format(sql, d1);
    }

    protected String getDateSqlStart(String sql, Date aDate) {
        SimpleDateFormat formatStart = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
        String d1 = formatStart.format(aDate);
        return String.format(sql, d1);
    }

    protected String getDateSqlEnd(String sql, Date aDate) {
        SimpleDateFormat formatStart = new SimpleDateFormat("yyyy-MM-dd 23:59:59");
        String d1 = formatStart.format(aDate);
        return String.format(sql, d1);
    }

    protected String buildUpperCase(String field) {
        return String.format(store.getStore().getDataStore().upperCaseFunc, field);
    }

    protected String buildLowerCase(String field) {
        return String.format(store.getStore().getDataStore().lowerCaseFunc, field);
    }

    protected String buildHour(String field) {
        return String.format(store.getStore().getDataStore().hourFunc, field);
    }

    /**
     * replaceAll treats each name as a regex and rewrites every occurrence, including inside
     * longer words; contactId goes first, and none of the inserted text contains a later name.
     */
    protected String parseFilter(String filter) {
        String parsed = filter;
        parsed = parsed.replaceAll("contactId", contactIdWhere);
        parsed = parsed.replaceAll("deviceId", "devices.deviceId"); // use devices.deviceid
        parsed = parsed.replaceAll("groupId", "devices.groupId"); // use devices.groupId
        parsed = parsed.replaceAll("manufacturer", buildUpperCase("manufacturer"));
        parsed = parsed.replaceAll("model", buildUpperCase("model"));

        return parsed;
    }

    /**
     * Positive when date1 is later; fractional, so 90 minutes gives 1.5.
     */
    protected double hoursDifference(Date date1, Date date2) {
        final double MILLI_TO_HOUR = 1000 * 60 * 60;
        return ((double) date1.getTime() - date2.getTime()) / MILLI_TO_HOUR;
    }

    protected double minuteDifference(Date date1, Date date2) {
        final double MILLI_TO_MINUTE = 1000 * 60;
        return ((double) date1.getTime() - date2.getTime()) / MILLI_TO_MINUTE;
    }

    /**
     * Integer division truncates, so 36 hours apart gives 1 day.
     */
    protected int daysDifference(Date date1, Date date2) {
        final long MILLI_TO_DAY = 1000 * 60 * 60 * 24;
        return (int) ((date1.getTime() - date2.getTime()) / MILLI_TO_DAY);
    }

    /**
     * Counts calendar months inclusively, ignoring days: March and January of the same year give
     * (2024*12+2)-(2024*12+0)+1 = 3.
     */
    protected int monthDifference(Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date1);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date2);
        
         // total month calculation
         int m1 = calendar1.get(Calendar.YEAR) * 12 + calendar1.get(Calendar.MONTH);
         int m2 = calendar2.get(Calendar.YEAR) * 12 + calendar2.get(Calendar.MONTH);

        return m1 - m2 + 1;
    }

    // month is 1-based (1 = January)
    protected int julianDay(int year, int month, int day) {
        // Standard Gregorian-to-Julian-Day-Number formula; 1 January 2000 gives a=1, y=6799, m=10
        // and a JDN of 2451545.
        int a = (14 - month) / 12;
        int y = year + 4800 - a;
        int m = month + 12 * a - 3;
        int jdn = day + (153 * m + 2) / 5 + 365 * y + y / 4 - y / 100 + y / 400 - 32045;
        
        return jdn;
    }

    protected int julianDayDiff(int y1, int m1, int d1, int y2, int m2, int d2) {
        return julianDay(y1, m1, d1) - julianDay(y2, m2, d2);
    }

    protected int julianDayDiff(Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date1);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date2);

        // Calendar months are 0-based, so they are shifted by one to match julianDay; the result
        // is whole calendar days, with the time of day ignored.
        return julianDay(calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH) + 1, calendar1.get(Calendar.DAY_OF_MONTH)) - julianDay(calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH) + 1, calendar2.get(Calendar.DAY_OF_MONTH));
    }
}
