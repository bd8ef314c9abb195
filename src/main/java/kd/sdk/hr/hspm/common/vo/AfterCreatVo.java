/*
 * Carries what a handler needs after a card field's label has been created: the field
 * configuration, the label, the label type, the row data and the panel that holds the label. These
 * five are fixed at construction. Only the style can change, so the handler can attach one
 * afterwards.
 */
package kd.sdk.hr.hspm.common.vo;

import java.util.Map;

import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;

/**
 * 卡片字段标签创建后的参数：字段配置、标签、标签类型、数据与所在面板
 */
public class AfterCreatVo {

    private final Map<String, Object> filedMap;

    private final LabelAp fieldAp;

    private final String labType;

    private final Map<String, Object> dataMap;

    private final FlexPanelAp mainAp;

    /**
     * Stays null until setStyle is called, so readers must handle a missing style.
     */
    private Style style;

    public AfterCreatVo(Map<String, Object> filedMap, LabelAp fieldAp, String labType, Map<String, Object> dataMap, FlexPanelAp mainAp) {
        this.filedMap = filedMap;
        this.fieldAp = fieldAp;
        this.labType = labType;
        this.dataMap = dataMap;
        this.mainAp = mainAp;
    }

    public Map<String, Object> getFiledMap() {
        return filedMap;
    }

    public LabelAp getFieldAp() {
        return fieldAp;
    }

    public String getLabType() {
        return labType;
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public FlexPanelAp getMainAp() {
        return mainAp;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }
}
