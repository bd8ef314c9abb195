/*
 * Maps each field type name used in tab configuration to the fully qualified property class behind
 * it, with lookups in both directions. getTypeOf normalises any of three spellings (full class
 * name, simple class name or type name) to the type name, trying the full name first and then the
 * simple name.
 */
package kd.sdk.hr.hspm.common.enums;

/**
 * 字段类型：页签配置中的类型，与字段属性的类名
 */
public enum FieldTypeEnum {
    TEXT("text", "kd.bos.entity.property.TextProp"),
    MULILANG_TEXT("mulilangtext", "kd.bos.entity.property.MuliLangTextProp"),
    INTEGER("integer", "kd.bos.entity.property.IntegerProp"),
    DECIMAL("decimal", "kd.bos.entity.property.DecimalProp"),
    DATE("date", "kd.bos.entity.property.DateProp"),
    BOOLEAN("boolean", "kd.bos.entity.property.BooleanProp"),
    COMBO("combo", "kd.bos.entity.property.ComboProp"),
    BASE_DATA("basedata", "kd.bos.entity.property.BasedataProp"),
    PERSON("person", "kd.bos.ext.hr.metadata.prop.PersonProp"),
    MUL_BASE_DATA("mulbasedata", "kd.bos.entity.property.MulBasedataProp"),
    MUL_PERSON("25", "kd.bos.ext.hr.metadata.prop.MulPersonProp"),
    PICTURE("picture", "kd.bos.entity.property.PictureProp"),
    ATTACHMENT("attachment", "kd.bos.entity.property.AttachmentProp");

    private final String type;

    private final String code;

    FieldTypeEnum(String type, String code) {
        this.type = type;
        this.code = code;
    }

    /**
     * 页签配置中的类型
     */
    public String getType() {
        return type;
    }

    /**
     * 字段属性的简单类名，如 TextProp
     */
    public String getCodeSimpleName() {
        // Takes the text after the last dot, e.g. kd.bos.entity.property.TextProp gives TextProp.
        return code.substring(code.lastIndexOf('.') + 1);
    }

    /**
     * 按字段属性的类名取字段类型，未知类型为 null
     *
     * @param code 字段属性的类名
     */
    public static FieldTypeEnum getFieldTypeByCode(String code) {
        // Linear scan in declaration order; a null code matches nothing and yields null.
        for (FieldTypeEnum fieldType : values()) {
            if (fieldType.code.equals(code)) {
                return fieldType;
            }
        }
        return null;
    }

    /**
     * 按页签配置中的类型取字段类型，未知类型为 null
     *
     * @param type 页签配置中的类型
     */
    public static FieldTypeEnum geCodeByFieldType(String type) {
        for (FieldTypeEnum fieldType : values()) {
            if (fieldType.type.equals(type)) {
                return fieldType;
            }
        }
        return null;
    }

    /**
     * 字段属性的类名
     */
    public String getCode() {
        return code;
    }

    /**
     * 按字段属性的简单类名（如 BasedataProp）取字段类型，未知类型为 null
     *
     * @param simpleCode 字段属性的简单类名
     */
    public static FieldTypeEnum getFieldTypeBySimpleCode(String simpleCode) {
        for (FieldTypeEnum fieldType : values()) {
            // Matching on "." plus the simple name keeps TextProp from also matching
            // MuliLangTextProp, which ends with TextProp but not with .TextProp.
            if (fieldType.code.endsWith("." + simpleCode)) {
                return fieldType;
            }
        }
        return null;
    }

    /**
     * 字段属性的类，类不存在时为 null
     *
     * @param code 字段属性的类名
     */
    public static Class getTypeClassObject(String code) {
        // Any RuntimeException, such as the NullPointerException a null name raises, is also
        // turned into null.
        try {
            return Class.forName(code);
        } catch (ClassNotFoundException | RuntimeException notLoaded) {
            return null;
        }
    }

    /**
     * 页签配置中的类型：字段属性的类名或简单类名（如 DateProp）换为其类型，其余（已是类型或未知）原样
     *
     * @param fieldType 字段属性的类名、简单类名或页签配置中的类型
     */
    public static String getTypeOf(String fieldType) {
        // Example: kd.bos.entity.property.DateProp and DateProp both give date; date itself or an
        // unknown name comes back unchanged, and null comes back as null.
        FieldTypeEnum type = getFieldTypeByCode(fieldType);
        if (type == null) {
            type = getFieldTypeBySimpleCode(fieldType);
        }
        return type == null ? fieldType : type.getType();
    }

    /**
     * 按页签配置中的类型（配置值）取字段类型，未知类型为 null
     */
    public static FieldTypeEnum geCodeByFieldType(Object type) {
        // Non-string configuration values are compared through their string form, so an Integer 7
        // is looked up as "7".
        return geCodeByFieldType(type == null ? null : String.valueOf(type));
    }
}
