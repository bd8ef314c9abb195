/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class HRDateTimeUtils {
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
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
}
