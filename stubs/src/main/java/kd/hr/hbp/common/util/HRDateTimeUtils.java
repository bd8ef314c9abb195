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
        return toDate(toLocalDate(date).plusMonths(months));
    }

    public static Date addDay(Date date, long days) {
        return toDate(toLocalDate(date).plusDays(days));
    }

    public static boolean dayEquals(Date left, Date right) {
        return left != null && right != null && toLocalDate(left).equals(toLocalDate(right));
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
