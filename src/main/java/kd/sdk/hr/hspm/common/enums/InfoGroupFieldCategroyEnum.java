/*
 * Links the category segment that appears inside tab and entry keys to the category value stored
 * on info group fields, and classifies a key by substring.
 */
package kd.sdk.hr.hspm.common.enums;

/**
 * 信息组字段分类：code 为页签及其分录标识中的分类段，value 为信息组字段的 category 值
 */
public enum InfoGroupFieldCategroyEnum {

    /**
     * 文本字段
     */
    TEXT("text", "1"),

    /**
     * 图片字段
     */
    IMG("img", "2"),

    /**
     * 附件字段
     */
    ATTACH("attach", "3");

    private final String code;

    private final String value;

    InfoGroupFieldCategroyEnum(String code, String value) {
        this.code = code;
        this.value = value;
    }

    public String getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }

    /**
     * 标识中含有分类段的分类，如 maintabtextentity 为文本；无匹配时为 null
     *
     * @param key 页签或分录标识
     */
    public static InfoGroupFieldCategroyEnum getByFuzzyCode(String key) {
        if (key == null) {
            return null;
        }
        // Checks in declaration order and returns the first segment contained, so a key holding
        // both text and attach is classed as TEXT.
        for (InfoGroupFieldCategroyEnum value : values()) {
            if (key.contains(value.code)) {
                return value;
            }
        }
        return null;
    }
}
