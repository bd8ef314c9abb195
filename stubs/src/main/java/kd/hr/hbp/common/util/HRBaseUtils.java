/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.common.util;

import java.time.LocalDate;
import java.util.Date;

public class HRBaseUtils {
    /** The end date of what has no end: 9999-12-31. */
    public static Date getMaxEndDate() {
        return HRDateTimeUtils.localDate2Date(LocalDate.of(9999, 12, 31));
    }
}
