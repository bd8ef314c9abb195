/*
 * Immutable set of parameters handed over before a card field's label is created: the field
 * configuration, a map for label text keyed by field, the label type, the row data and the card's
 * position.
 */
package kd.sdk.hr.hspm.common.vo;

import java.util.Map;

/**
 * 卡片字段标签创建前的参数：字段配置、标签文本（按字段标识回写）、标签类型、数据与卡片序号
 */
public class BeforeCreatVo {

    private final Map<String, Object> labMap;

    /**
     * Held and returned as the same map the caller passed in, so text a handler writes into it is
     * visible to whoever built this object.
     */
    private final Map<String, String> relMap;

    private final String labType;

    private final Map<String, Object> dataMap;

    /**
     * Position of the card among the rows being drawn.
     */
    private final int index;

    public BeforeCreatVo(Map<String, Object> labMap, Map<String, String> relMap, String labType, Map<String, Object> dataMap, int index) {
        this.labMap = labMap;
        this.relMap = relMap;
        this.labType = labType;
        this.dataMap = dataMap;
        this.index = index;
    }

    public Map<String, Object> getLabMap() {
        return labMap;
    }

    public Map<String, String> getRelMap() {
        return relMap;
    }

    public String getLabType() {
        return labType;
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public int getIndex() {
        return index;
    }
}
