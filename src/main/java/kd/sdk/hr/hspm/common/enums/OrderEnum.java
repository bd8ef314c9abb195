/*
 * Gives the sort clause for an entity's rows: listed entities get their own order, all others the
 * shared default.
 */
package kd.sdk.hr.hspm.common.enums;

/**
 * 多行信息组数据的默认排序：按实体，未列出的实体按创建时间
 */
public enum OrderEnum {
    PEREDUEXP("hrpi_pereduexp", "admissiondate desc,createtime");

    private static final String DEFAULT_ORDER = "createtime";

    private final String entityName;

    private final String order;

    OrderEnum(String entityName, String order) {
        this.entityName = entityName;
        this.order = order;
    }

    /**
     * 实体的默认排序字段
     *
     * @param entityName 实体名称
     */
    public static String getEntityNameByCode(String entityName) {
        // Example: hrpi_pereduexp gives admissiondate desc,createtime; any other name, including
        // null, gives createtime.
        for (OrderEnum value : values()) {
            if (value.entityName.equals(entityName)) {
                return value.order;
            }
        }
        return DEFAULT_ORDER;
    }
}
