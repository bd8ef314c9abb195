/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.common.util;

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
}
