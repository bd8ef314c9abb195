/*
 * Pairs a tab configuration map (pagenumber, mappingFormid, groups) with the field keys each card
 * region shows. Both are fixed when the object is built.
 */
package kd.sdk.hr.hspm.common.vo;

import java.util.Map;

/**
 * 字段转换参数：页签配置（pagenumber、mappingFormid、groups）与各区域展示的字段
 */
public class FieldTransVo {

    private final Map<String, Object> tabMap;

    private final CardViewCompareVo compareVo;

    public FieldTransVo(Map<String, Object> tabMap, CardViewCompareVo compareVo) {
        this.tabMap = tabMap;
        this.compareVo = compareVo;
    }

    public Map<String, Object> getTabMap() {
        return tabMap;
    }

    public CardViewCompareVo getCompareVo() {
        return compareVo;
    }
}
