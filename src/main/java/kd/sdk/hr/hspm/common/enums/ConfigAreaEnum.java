/*
 * Pairs each view area with an entry-field prefix and a location value; only the location value
 * tells all three areas apart.
 */
package kd.sdk.hr.hspm.common.enums;

/**
 * 档案视图的配置区域：code 为该区域分录字段的前缀，value 为信息组注册的显示位置 viewlocation
 */
public enum ConfigAreaEnum {

    /**
     * 主页区域
     */
    MAIN("main", "1"),

    /**
     * 侧边栏区域
     */
    SIDE("side", "2"),

    /**
     * 常用区域：配置在主页区域，可作多级菜单的二级菜单
     */
    COMMON("main", "3");

    /**
     * MAIN and COMMON share the code "main", so a lookup by code cannot tell them apart; use
     * getValue for that.
     */
    private final String code;

    private final String value;

    ConfigAreaEnum(String code, String value) {
        this.code = code;
        this.value = value;
    }

    public String getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }
}
