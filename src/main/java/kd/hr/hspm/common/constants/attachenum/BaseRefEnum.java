/*
 * Looks up, by field code, the entity and field used to display a basedata value; no constants are
 * declared, so every lookup returns null.
 */
package kd.hr.hspm.common.constants.attachenum;

/**
 * 无名称、无编码的基础资料字段，经所引用实体的某个字段展示；目前没有这样的字段
 */
public enum BaseRefEnum {
    /**
     * The lone semicolon ends an empty constant list so the fields and constructor can follow.
     */
    ;

    private final String code;

    private final String baseEntity;

    private final String field;

    BaseRefEnum(String code, String baseEntity, String field) {
        this.code = code;
        this.baseEntity = baseEntity;
        this.field = field;
    }

    public String getBaseEntity() {
        return baseEntity;
    }

    public String getField() {
        return field;
    }

    /**
     * 字段标识对应的项，无则为 null
     */
    public static BaseRefEnum getFieldTypeByCode(String code) {
        // Scans values() in declaration order; the list is empty here, so the loop body never
        // runs.
        for (BaseRefEnum item : values()) {
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }
}
