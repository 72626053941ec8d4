/*
 * Uses a fresh Calendar or SimpleDateFormat on each call, so no instance is shared between
 * threads; getDayMills is built from the field getters and getMillsFromDate.
 */
package callara.client.android.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Calendar fields and date texts in the default time zone; months are 1-based (1 = January).
 */
public class TimeUtils {

    private TimeUtils() {
    }

    public static int getYear(long timeMills) {
        return calendar(timeMills).get(Calendar.YEAR);
    }

    public static int getMonth(long timeMills) {
        // Calendar.MONTH is 0-based, hence the +1; getMillsFromDate subtracts it again.
        return calendar(timeMills).get(Calendar.MONTH) + 1;
    }

    public static int getDay(long timeMills) {
        return calendar(timeMills).get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Midnight at the start of the given day.
     */
    public static long getMillsFromDate(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // clear sets hour, minute, second and millisecond to zero, which set(year, month, day)
        // would otherwise leave at the current time.
        c.clear();
        // Calendar is lenient by default, so out-of-range values roll over: month 13 gives January
        // of the next year.
        c.set(year, month - 1, day);
        return c.getTimeInMillis();
    }

    /**
     * Midnight at the start of the day holding timeMills.
     */
    public static long getDayMills(long timeMills) {
        // Reads the fields through three separate calendars and rebuilds the start of that day, so
        // 15:30 on a day yields 00:00 of the same day.
        return getMillsFromDate(getYear(timeMills), getMonth(timeMills), getDay(timeMills));
    }

    /**
     * "yyyy-MM-dd".
     */
    public static String formatTime(long timeMills) {
        return format("yyyy-MM-dd", timeMills);
    }

    /**
     * "yyyy-MM-dd".
     */
    public static String timeFormat3(long timeMills) {
        return format("yyyy-MM-dd", timeMills);
    }

    /**
     * "yyyy.MM.dd".
     */
    public static String timeFormat6(long timeMills) {
        return format("yyyy.MM.dd", timeMills);
    }

    /**
     * Today as "yyyy-MM-dd".
     */
    public static String timeFormatToday() {
        return timeFormat3(System.currentTimeMillis());
    }

    private static String format(String pattern, long timeMills) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeMills));
    }

    private static Calendar calendar(long timeMills) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeMills);
        return c;
    }
}
