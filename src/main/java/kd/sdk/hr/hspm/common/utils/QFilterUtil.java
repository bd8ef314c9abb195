/*
 * Builds the shared filter for records whose initstatus is the string "2", compared as text rather
 * than as a number.
 */
package kd.sdk.hr.hspm.common.utils;

import kd.bos.orm.query.QFilter;

/**
 * 通用过滤条件
 */
public class QFilterUtil {

    /**
     * 已完成初始化的数据（initstatus 为 2）
     */
    public static QFilter getInitStatusFinish() {
        return new QFilter("initstatus", "=", "2");
    }
}
