/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.common.util;

import java.util.Date;

/** Dates as the user's format shows them (here yyyy-MM-dd), for a field of an entity. */
public class HRInteDateTimeUtil {
    public static String formatDate(String entityId, String field, Date date) {
        return date == null ? "" : HRDateTimeUtils.format(date, "yyyy-MM-dd");
    }
}
