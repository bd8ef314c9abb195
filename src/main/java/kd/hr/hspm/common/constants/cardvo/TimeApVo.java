/*
 * Groups the inputs for drawing a card's time-axis header; each field is set once in the
 * constructor and exposed only through a getter.
 */
package kd.hr.hspm.common.constants.cardvo;

import java.util.Map;

import kd.bos.metadata.form.container.FlexPanelAp;

/**
 * 绘制卡片时间轴头部的参数：数据、承载面板与卡片序号
 */
public class TimeApVo {

    /**
     * Held by reference, so changes the caller makes to the map show through getDataMap.
     */
    private final Map<String, Object> dataMap;

    private final FlexPanelAp contentAp;

    /**
     * index and outIndex are stored as given, without any range check.
     */
    private final int index;

    private final int outIndex;

    public TimeApVo(Map<String, Object> dataMap, FlexPanelAp contentAp, int index, int outIndex) {
        this.dataMap = dataMap;
        this.contentAp = contentAp;
        this.index = index;
        this.outIndex = outIndex;
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public FlexPanelAp getContentAp() {
        return contentAp;
    }

    public int getIndex() {
        return index;
    }

    public int getOutIndex() {
        return outIndex;
    }
}
