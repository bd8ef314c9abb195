/*
 * Pairs each toolbar button of the information list with its operation key, and resolves a
 * constant from an operation key.
 */
package kd.sdk.hr.hspm.common.enums;

/**
 * 信息分类列表操作：工具栏按钮标识与操作标识
 */
public enum InfoClassifyListOperateEnum {
    LIST_BTN_NEW("new", "new"),
    LIST_BTN_DELETE("delete", "delete"),
    LIST_BTN_REFRESH("refresh", "refresh"),
    LIST_BTN_CLOSE("close", "close"),
    LIST_BTN_HISINFO("hisinfo", "hisinfo"),
    LIST_BTN_EXPORTLIST("exportlist", "exportlist"),
    LIST_BTN_EXPORTLIST_EXPT("exportlist_expt", "exportlist_expt"),
    /**
     * Here the constant name and the button key differ: the key is importdata, the same key the
     * detail-form import button uses.
     */
    LIST_BTN_IMPORT("importdata", "importdata");

    private final String key;

    private final String operateKey;

    InfoClassifyListOperateEnum(String key, String operateKey) {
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
    public static InfoClassifyListOperateEnum getInfoClassifyListOperateEnumByOperateKey(String operateKey) {
        // Returns the first constant whose operation key equals the argument; null or unmatched
        // keys give null, and since all keys are distinct at most one can match.
        for (InfoClassifyListOperateEnum value : values()) {
            if (value.operateKey.equals(operateKey)) {
                return value;
            }
        }
        return null;
    }
}
