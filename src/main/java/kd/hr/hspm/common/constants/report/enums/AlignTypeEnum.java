/*
 * Turns a plan's stored alignment value, 1 to 3, into the style keyword for a report column
 * through TYPE_CACHE.
 */
package kd.hr.hspm.common.constants.report.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 报表列的对齐方式：方案中的取值与列样式的对齐
 */
public enum AlignTypeEnum {
    LEFT("1", "left"),
    CENTER("2", "center"),
    RIGHT("3", "right");

    /**
     * 取值 -> 对齐方式
     */
    public static final Map<String, AlignTypeEnum> TYPE_CACHE = new HashMap<>(4);

    static {
        // The static block runs after all constants exist, so values() is complete here; an
        // unknown value such as 4 gets null from TYPE_CACHE.get.
        for (AlignTypeEnum value : values()) {
            TYPE_CACHE.put(value.type, value);
        }
    }

    private final String type;

    private final String style;

    AlignTypeEnum(String type, String style) {
        this.type = type;
        this.style = style;
    }

    public String getStyle() {
        return style;
    }
}
