/*
 * Names the two client types, each with the string code that getCode returns.
 */
package kd.sdk.hr.hspm.common.enums;

/**
 * 客户端类型：PC 端与员工移动端
 */
public enum ClientTypeEnum {
    PC("pc"),
    EMPLOYEE_MOBILE("employee_mobile");

    private final String code;

    ClientTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
