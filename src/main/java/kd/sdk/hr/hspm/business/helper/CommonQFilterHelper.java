/*
 * Builds QFilters on caller-named reference fields; each compares one property of the referenced
 * record: status class, main flag or init flag.
 */
package kd.sdk.hr.hspm.business.helper;

import kd.bos.orm.query.QFilter;

/**
 * 通用过滤条件
 */
public class CommonQFilterHelper {

    /**
     * 劳动关系状态分类：在职
     */
    private static final String LABRELSTATUSCLS_WORKING = "1";

    /**
     * 在职在岗：劳动关系状态属于在职分类
     *
     * @param laborrelstatusField 劳动关系状态字段
     */
    public static QFilter getLaborrelstatusWorkingState(String laborrelstatusField) {
        // For example, field "laborrelstatus" gives laborrelstatus.labrelstatuscls = "1".
        return new QFilter(laborrelstatusField + ".labrelstatuscls", "=", LABRELSTATUSCLS_WORKING);
    }

    /**
     * 主档案类型（员工档案）
     *
     * @param filetypeField 档案类型字段
     */
    public static QFilter getErfiletypeMainErfiletypeassign(String filetypeField) {
        // The flag is compared as the string "1".
        return new QFilter(filetypeField + ".ismain", "=", "1");
    }

    /**
     * 初始化可用的档案类型
     *
     * @param filetypeField 档案类型字段
     */
    public static QFilter getErfiletypeInitErfiletypeassign(String filetypeField) {
        return new QFilter(filetypeField + ".isinit", "=", "1");
    }
}
