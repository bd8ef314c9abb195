/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.common.util;

import java.time.LocalDate;
import java.util.Date;

public class HRBaseUtils {
    /** The end date of what has no end: 9999-12-31. */
    public static Date getMaxEndDate() {
        return HRDateTimeUtils.localDate2Date(LocalDate.of(9999, 12, 31));
    }

    /** The message shown for an action without permission. */
    public static String getNoPermMsg() {
        return kd.bos.dataentity.resource.ResManager.loadKDString("无权限执行该操作，请联系管理员。", "HRBaseUtils_0", "hr-hbp-common");
    }
}
