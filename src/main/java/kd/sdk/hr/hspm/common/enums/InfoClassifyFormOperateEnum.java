/*
 * Pairs each detail-form button with the operation it triggers, and finds the constant for an
 * operation key.
 */
package kd.sdk.hr.hspm.common.enums;

/**
 * 信息分类详情表单操作：按钮标识与操作标识
 */
public enum InfoClassifyFormOperateEnum {
    FORM_BTN_SAVE("btnsave", "save"),
    FORM_BTN_UPDATE("btnupdate", "update"),
    FORM_BTN_IMPORTDATA("importdata", "importdata");

    private final String key;

    private final String operateKey;

    InfoClassifyFormOperateEnum(String key, String operateKey) {
        this.key = key;
        this.operateKey = operateKey;
    }

    public String getKey() {
        return key;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /**
     * 根据操作标识获取枚举，无对应操作时返回 null
     */
    public static InfoClassifyFormOperateEnum getInfoClassifyListOperateEnumByOperateKey(String operateKey) {
        // Declaration-order scan returning the first constant whose operation key equals the
        // argument; an unknown or null key gives null.
        for (InfoClassifyFormOperateEnum value : values()) {
            if (value.operateKey.equals(operateKey)) {
                return value;
            }
        }
        return null;
    }
}
