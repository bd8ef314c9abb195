/*
 * Converts java.util.Date values through java.time in the system default zone to get midnights,
 * day shifts, whole-year ages and the long-term end date, and parses text with SimpleDateFormat.
 * The no-argument getMidnight and the one-argument parseDate hand off to their overloads.
 */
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
        return getMidnight(new Date());
    }

    /**
     * 到今天的整年数（年龄），日期为空时为 null
     */
    public static BigDecimal dateDiff(Date date) {
        if (date == null) {
            return null;
        }
        LocalDate from = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        // Only completed years count; a date more than a year in the future gives a negative
        // number.
        return BigDecimal.valueOf(Period.between(from, LocalDate.now()).getYears());
    }

    /**
     * 日期加减天数
     *
     * @param date 日期
     * @param days 天数，负数为减
     */
    public static Date addDay(Date date, long days) {
        // The instant is moved by days times 24 hours, so the time of day is kept as long as the
        // zone's offset does not change in between.
        return Date.from(date.toInstant().plus(java.time.Duration.ofDays(days)));
    }

    /**
     * 日期当天零点
     */
    public static Date getMidnight(Date date) {
        return Date.from(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 任职类数据的最大结束日期 2999-12-31（长期有效）
     */
    public static Date getMaxEndDate() {
        return Date.from(LocalDate.of(2999, 12, 31).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 按格式解析日期
     *
     * @param text    日期文本
     * @param pattern 格式，如 yyyy-MM-dd
     */
    public static Date parseDate(String text, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(text);
    }

    /**
     * 今天的最后一秒（23:59:59）
     */
    public static Date getLastSecond() {
        // The start of tomorrow minus one second gives today's 23:59:59 in the system zone.
        return Date.from(LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().minusSeconds(1));
    }

    /**
     * 按 yyyy-MM-dd 解析日期，空时为 null
     */
    public static Date parseDate(String text) throws ParseException {
        // Only null or empty text gives null; other text that does not match the pattern throws
        // ParseException.
        return text == null || text.isEmpty() ? null : parseDate(text, "yyyy-MM-dd");
    }
}
