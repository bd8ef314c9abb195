package kd.sdk.hr.hspm.common.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * 通用工具
 */
public class CommonUtil {

    /**
     * 最大日期 9999-12-31，表示“至今”或长期有效
     */
    public static final LocalDate MAX_DATE = LocalDate.of(9999, 12, 31);

    /**
     * 日期是否为最大日期（按天比较）
     */
    public static boolean getMaxDate(Date date) {
        return date != null && !date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().isBefore(MAX_DATE);
    }
}
