/*
 * Parameters for drawing one card: its row data, the panel that holds it, its position, the total
 * number of rows, and an outIndex. These are fixed at construction. The two custom-region panels
 * start as null and are filled in through the setters while the card is drawn, so readers must not
 * expect them before that.
 */
package kd.sdk.hr.hspm.common.vo;

import java.util.Map;

import kd.bos.metadata.form.container.FlexPanelAp;

/**
 * 绘制一张卡片的参数：数据、承载卡片的面板、卡片序号与总数；自定义区域的面板由绘制时填入
 */
public class ContentApVo {

    private final Map<String, Object> dataMap;

    private final FlexPanelAp contentAp;

    private final int index;

    /**
     * Total number of rows, read together with index.
     */
    private final int dataSize;

    private final int outIndex;

    /**
     * 卡片中放自定义区域的面板
     */
    private FlexPanelAp subFieldPanelAp;

    /**
     * 自定义区域本身的面板
     */
    private FlexPanelAp fieldPanelAp;

    public ContentApVo(Map<String, Object> dataMap, FlexPanelAp contentAp, int index, int dataSize, int outIndex) {
        this.dataMap = dataMap;
        this.contentAp = contentAp;
        this.index = index;
        this.dataSize = dataSize;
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

    public int getDataSize() {
        return dataSize;
    }

    public int getOutIndex() {
        return outIndex;
    }

    public FlexPanelAp getSubFieldPanelAp() {
        return subFieldPanelAp;
    }

    public void setSubFieldPanelAp(FlexPanelAp subFieldPanelAp) {
        this.subFieldPanelAp = subFieldPanelAp;
    }

    public FlexPanelAp getFieldPanelAp() {
        return fieldPanelAp;
    }

    public void setFieldPanelAp(FlexPanelAp fieldPanelAp) {
        this.fieldPanelAp = fieldPanelAp;
    }
}
