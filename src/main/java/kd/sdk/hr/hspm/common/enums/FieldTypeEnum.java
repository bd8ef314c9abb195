package kd.sdk.hr.hspm.common.enums;

/**
 * 字段类型，编码为字段属性的类名
 */
public enum FieldTypeEnum {
    TEXT("kd.bos.entity.property.TextProp"),
    MULILANG_TEXT("kd.bos.entity.property.MuliLangTextProp"),
    INTEGER("kd.bos.entity.property.IntegerProp"),
    DECIMAL("kd.bos.entity.property.DecimalProp"),
    DATE("kd.bos.entity.property.DateProp"),
    BOOLEAN("kd.bos.entity.property.BooleanProp"),
    BASE_DATA("kd.bos.entity.property.BasedataProp"),
    PICTURE("kd.bos.entity.property.PictureProp"),
    ATTACHMENT("kd.bos.entity.property.AttachmentProp");

    private final String code;

    FieldTypeEnum(String code) {
        this.code = code;
    }

    /**
     * 按字段属性的类名取字段类型，未知类型为 null
     *
     * @param code 字段属性的类名
     */
    public static FieldTypeEnum getFieldTypeByCode(String code) {
        for (FieldTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
