/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public class HRDateTimeUtils {
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static String format(Date date, String pattern, java.util.TimeZone timeZone) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    public static Date addMonth(Date date, int months) {
        return localDate2Date(toLocalDate(date).plusMonths(months));
    }

    public static Date addDay(Date date, long days) {
        return localDate2Date(toLocalDate(date).plusDays(days));
    }

    public static boolean dayEquals(Date left, Date right) {
        return left != null && right != null && toLocalDate(left).equals(toLocalDate(right));
    }

    /** The whole units ("yyyy": years) from the first date to the second. */
    public static long dateDiff(String unit, Date from, Date to) {
        if (!"yyyy".equals(unit)) {
            throw new IllegalArgumentException("unit not supported: " + unit);
        }
        return ChronoUnit.YEARS.between(toLocalDate(from), toLocalDate(to));
    }

    /** Midnight of the first day of this month. */
    public static Date getFirstDayOfCurrentMonth() {
        return localDate2Date(LocalDate.now().withDayOfMonth(1));
    }

    public static Date localDate2Date(LocalDate localDate) {
        return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** The day of the date, at midnight. */
    public static Date truncateDate(Date date) {
        return localDate2Date(toLocalDate(date));
    }

    /** The day of the date, at midnight. */
    public static Date dateFormatDate(Date date) {
        return truncateDate(date);
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static Date parseDate(String text) throws java.text.ParseException {
        return parseDate(text, text != null && text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
    }

    public static Date parseDate(String text, String pattern) throws java.text.ParseException {
        if (text == null) {
            throw new java.text.ParseException("no date", 0);
        }
        return new SimpleDateFormat(pattern).parse(text);
    }

    /** Whether the first date's day is before the second's. */
    public static boolean dayBefore(Date date, Date other) {
        return truncateDate(date).before(truncateDate(other));
    }

    public static boolean dayAfter(Date date, Date other) {
        return date.after(other);
    }

    /** The HR system's last date, the end of what has no end: 2999-12-31. */
    public static Date getSysMaxDate() {
        return localDate2Date(LocalDate.of(2999, 12, 31));
    }

    public static String format(Date date) {
        return format(date, "yyyy-MM-dd");
    }
}
