package kd.sdk.hr.hspm.common.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Date;

/**
 * 日期工具
 */
public class HspmDateUtils {

    /**
     * 今天零点
     */
    public static Date getMidnight() {
        return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 到今天的整年数（年龄），日期为空时为 null
     */
    public static BigDecimal dateDiff(Date date) {
        if (date == null) {
            return null;
        }
        LocalDate from = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return BigDecimal.valueOf(Period.between(from, LocalDate.now()).getYears());
    }

    /**
     * 按格式解析日期
     */
    public static Date parseDate(String date, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(date);
    }

    /**
     * 加减天数后的日期
     */
    public static Date addDay(Date date, long days) {
        return new Date(date.getTime() + days * 24L * 3600L * 1000L);
    }

    /**
     * 今天的最后一秒（23:59:59）
     */
    public static Date getLastSecond() {
        return Date.from(LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().minusSeconds(1));
    }

    /**
     * 按 yyyy-MM-dd 解析日期，空时为 null
     */
    public static Date parseDate(String text) throws java.text.ParseException {
        return text == null || text.isEmpty() ? null : new java.text.SimpleDateFormat("yyyy-MM-dd").parse(text);
    }
}
