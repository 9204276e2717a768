/*
 * Defines millisecond constants and helpers that turn epoch times into day counts, local midnight
 * and display strings. getFormattedDateString compares a time against get12AMToday to choose
 * "Today" or "Yesterday", and otherwise builds "Month D, YYYY" from a Calendar. toJavaDate turns a
 * timestamp given in either seconds or milliseconds into milliseconds.
 */
package com.bn.nook.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils
{
    public static final long MILLIS_IN_SECOND       = 1000L;
    public static final long MILLIS_IN_MINUTE       = 60*MILLIS_IN_SECOND;
    public static final long MILLIS_IN_HOUR         = 60*MILLIS_IN_MINUTE;
    public static final long MILLIS_IN_DAY          = 24*MILLIS_IN_HOUR;

    public static final long UNKNOWN_DATE           = -9223372036854775807L;

    private static final long MAX_DATE_SECONDS = (long) Math.pow(10, 10) - 1;
    
    private DateUtils() {
    }

    // absolute days since the "epoch" in java
    public static int getDayCount(long l)
    {
        // Integer division truncates toward zero, so 90,000,000 ms (25 hours) gives day 1.
        return Long.valueOf(l / MILLIS_IN_DAY).intValue();
    }

    // get the "epoch" time of 12AM that has already happened today
    public static long get12AMToday()
    {
        Date dt = new Date(System.currentTimeMillis());
        // Subtracts the local hour, minute and second fields of the current time from the current
        // epoch value.
        return dt.getTime() - dt.getHours()*MILLIS_IN_HOUR - dt.getMinutes()*MILLIS_IN_MINUTE - dt.getSeconds()*MILLIS_IN_SECOND;
    }

    public static String getFormattedDateString(long dateValue, boolean useToday, boolean useYesterday, boolean gmtTimeZone)
    {
        return getFormattedDateString(null, dateValue, useToday, useYesterday, gmtTimeZone);
    }

    public static String getFormattedDateString(Calendar optionalCalendar, long dateValue, boolean useToday, boolean useYesterday, boolean gmtTimeZone) {
        String dateString = null;
        // "Today" covers any time after local midnight; "Yesterday" covers the 24 hours before
        // that midnight. Each check calls get12AMToday again, so each reads the clock afresh.
        if (useToday && dateValue > get12AMToday()) {
            dateString = "Today";
        } else if (useYesterday && dateValue > (get12AMToday() - DateUtils.MILLIS_IN_DAY)) {
            dateString = "Yesterday";
        } else {
            // A calendar passed in by the caller is changed in place by setTime and possibly
            // setTimeZone.
            Calendar mCal = optionalCalendar!=null ? optionalCalendar : Calendar.getInstance();
            mCal.setTime(new Date(dateValue));
            // The zone is set after setTime, so the month, day and year read below are computed in
            // GMT for the same instant.
            if (gmtTimeZone) {
                mCal.setTimeZone(TimeZone.getTimeZone("GMT"));
            }
            String monthName = android.text.format.DateUtils.getMonthString(mCal.get(Calendar.MONTH), android.text.format.DateUtils.LENGTH_LONG);
            StringBuilder sb = new StringBuilder();
            sb.append(monthName).append(" ").append(mCal.get(Calendar.DAY_OF_MONTH)).append(", ").append(mCal.get(Calendar.YEAR));
            dateString = sb.toString();
        }

        return dateString;
    }
    
    // values up to MAX_DATE_SECONDS are taken as seconds, larger ones as milliseconds
    public static long toJavaDate(long dateSeconds) {
    	// MAX_DATE_SECONDS is 9,999,999,999. An input of 1,300,000,000 is at or below it, is taken
    	// as seconds and becomes 1,300,000,000,000 ms. A value of 1,300,000,000,000 is above it
    	// and is returned unchanged.
    	return dateSeconds>MAX_DATE_SECONDS ? dateSeconds : dateSeconds*MILLIS_IN_SECOND;
    }
}
