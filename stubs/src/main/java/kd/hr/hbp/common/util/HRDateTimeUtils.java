/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class HRDateTimeUtils {
    public static Date localDate2Date(LocalDate localDate) {
        return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** The day of the date, at midnight. */
    public static Date truncateDate(Date date) {
        return localDate2Date(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
    }

    /** The day of the date, at midnight. */
    public static Date dateFormatDate(Date date) {
        return truncateDate(date);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** A date of the form yyyy-MM-dd, with a time of day (yyyy-MM-dd HH:mm:ss) when the text has one. */
    public static Date parseDate(String text) throws ParseException {
        return parseDate(text, text != null && text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        if (text == null) {
            throw new ParseException("no date", 0);
        }
        return new SimpleDateFormat(pattern).parse(text);
    }

    /** Whether the first date is after the second. */
    public static boolean dayAfter(Date date, Date other) {
        return date.after(other);
    }

    /** The HR system's last date, the end of what has no end: 2999-12-31. */
    public static Date getSysMaxDate() {
        return localDate2Date(LocalDate.of(2999, 12, 31));
    }
}
