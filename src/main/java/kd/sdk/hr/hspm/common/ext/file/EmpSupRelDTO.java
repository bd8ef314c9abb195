/*
 * Passes to extensions, keyed by entity name, the reporting-relation rows to expire; the map is
 * held and returned as given.
 */
package kd.sdk.hr.hspm.common.ext.file;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 汇报关系的扩展数据：要结束的汇报关系（实体与数据）
 */
public class EmpSupRelDTO {

    private final Map<String, DynamicObjectCollection> expireData;

    public EmpSupRelDTO(Map<String, DynamicObjectCollection> expireData) {
        this.expireData = expireData;
    }

    public Map<String, DynamicObjectCollection> getExpireData() {
        return expireData;
    }
}
