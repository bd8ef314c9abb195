package kd.sdk.hr.hspm.common.enums;

/**
 * 页签配置中字段的类型
 */
public enum FieldTypeEnum {

    /**
     * 下拉
     */
    COMBO("combo"),

    /**
     * 布尔
     */
    BOOLEAN("boolean");

    private final String type;

    FieldTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
