/*
 * Maps each classification code to the field through which data links to the person model;
 * getMainKeyByCode turns a stored code back into its constant.
 */
package kd.hr.hspm.common.constants;

/**
 * 人员模型中实体的归属：附属于人员、员工或任职经历
 */
public enum PersonModelClassificationEnum {

    /**
     * 人员附属信息（按 person 关联）
     */
    PERATTACHED("1", "person"),

    /**
     * 员工附属信息（按 employee 关联）
     */
    EMPATTACHED("2", "employee"),

    /**
     * 任职经历附属信息（按 depemp 关联）
     */
    DEPEMPATTACHED("3", "depemp");

    /**
     * Stored codes are 1 to 3, compared as exact strings.
     */
    private final String code;

    private final String mainKey;

    PersonModelClassificationEnum(String code, String mainKey) {
        this.code = code;
        this.mainKey = mainKey;
    }

    public String getCode() {
        return code;
    }

    /**
     * 数据关联人员模型的字段（person、employee 或 depemp）
     */
    public String getMainKey() {
        return mainKey;
    }

    /**
     * 按编码取归属，未知编码为 null
     */
    public static PersonModelClassificationEnum getMainKeyByCode(String code) {
        for (PersonModelClassificationEnum classification : values()) {
            // equals is called on the constant's code, so a null argument finds no match and
            // returns null instead of throwing; e.g. 2 gives EMPATTACHED, whose main key is
            // employee.
            if (classification.code.equals(code)) {
                return classification;
            }
        }
        return null;
    }
}
