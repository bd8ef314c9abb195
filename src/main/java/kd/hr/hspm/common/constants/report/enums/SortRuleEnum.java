/*
 * Exposes each sort rule's stored value; the only rule, NONE, is stored as 0.
 */
package kd.hr.hspm.common.constants.report.enums;

/**
 * 报表显示方案字段的排序规则
 */
public enum SortRuleEnum {
    /**
     * 不排序
     */
    NONE("0");

    private final String type;

    SortRuleEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
