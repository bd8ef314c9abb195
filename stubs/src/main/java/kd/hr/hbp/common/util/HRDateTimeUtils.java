/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.common.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public class HRDateTimeUtils {
    /** The whole units ("yyyy": years) from the first date to the second. */
    public static long dateDiff(String unit, Date from, Date to) {
        if (!"yyyy".equals(unit)) {
            throw new IllegalArgumentException("unit not supported: " + unit);
        }
        return ChronoUnit.YEARS.between(local(from), local(to));
    }

    /** Midnight of the first day of this month. */
    public static Date getFirstDayOfCurrentMonth() {
        return Date.from(LocalDate.now().withDayOfMonth(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static LocalDate local(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
