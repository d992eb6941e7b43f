/*
 * Stand-in of the salary platform's date utilities: the day of a moment (its midnight), formats,
 * the latest end date of a version.
 */
package kd.swc.hsbp.common.util;

import java.util.Calendar;
import java.util.Date;

public final class SWCDateTimeUtils {

    private SWCDateTimeUtils() {
    }

    public static Date getDayDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** The end date of a version valid until further notice: 2999-12-31. */
    public static Date getMaxBsled() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new java.text.SimpleDateFormat(pattern).format(date);
    }

    /** The text as a date of the pattern, read strictly. */
    public static Date parseDate(String text, String pattern) throws java.text.ParseException {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(text);
    }

    /** Whether the date lies in [start, end]. */
    public static boolean isCover(Date date, Date start, Date end) {
        return !date.before(start) && !date.after(end);
    }

    /** The day as yyyy-MM-dd. */
    public static String formatDate(Date date) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
