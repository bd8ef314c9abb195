/*
 * Builds mobile layout metadata for change records: a full-width container, one card per record, a
 * title row and a content column. The methods only create layout objects; nesting them is left to
 * the caller. Child element keys are derived from the given key, so each card needs its own key to
 * keep them distinct.
 */
package kd.hr.hspm.business.mobile;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.control.HRLabelAp;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 移动端变动记录的绘制：每条变动记录一张卡片，标题为变动类型、修改人和时间，内容为变动的字段
 */
public class ChangeRecordDrawHelper {

    /**
     * 放页签的容器
     *
     * @param key 容器标识
     */
    public static FlexPanelAp createContainer(String key) {
        // Full-width vertical panel, built exactly like createCardContainer.
        return new HRFlexPanelAp.Builder(key).setDirection("column").setWidth("100%").build();
    }

    /**
     * 一条变动记录的卡片
     *
     * @param key 卡片标识
     */
    public static FlexPanelAp createCardContainer(String key) {
        return new HRFlexPanelAp.Builder(key).setDirection("column").setWidth("100%").build();
    }

    /**
     * 卡片标题：变动类型（第一个版本为新增，其余为变更）、修改人和修改时间
     *
     * @param key       标题标识
     * @param changeMap 变动记录
     */
    public static FlexPanelAp createTitleContainer(String key, Map<String, Object> changeMap) {
        FlexPanelAp title = new HRFlexPanelAp.Builder(key).setDirection("row").setJustifyContent("space-between").build();
        // Only hisversion "V0001" shows as add; any other or missing version shows as change.
        String operateType = "V0001".equals(changeMap.get("hisversion"))
                ? ResManager.loadKDString("新增", "ChangeRecordDrawHelper_0", "hr-hspm-business")
                : ResManager.loadKDString("变更", "ChangeRecordDrawHelper_1", "hr-hspm-business");
        title.getItems().add(new HRLabelAp.Builder(key + "type").setName(operateType).setFontSize(14).build());
        // A missing modifier becomes empty text, and a null formatted time is left out, leaving
        // the modifier and a space.
        String modifier = changeMap.get("modifier") == null ? "" : (String) changeMap.get("modifier");
        String time = HRDateTimeUtils.format((Date) changeMap.get("modifytime"), "yyyy-MM-dd HH:mm");
        title.getItems().add(new HRLabelAp.Builder(key + "modifier").setName(modifier + " " + (time == null ? "" : time))
                .setFontSize(12).setForeColor("#999999").build());
        return title;
    }

    /**
     * 卡片内容：每个变动的字段一行，字段名及变动前后的值
     *
     * @param key       内容标识
     * @param changeMap 变动记录
     * @param view      页面
     */
    public static FlexPanelAp createCardContentContainer(String key, Map<String, Object> changeMap, IFormView view) {
        FlexPanelAp content = new HRFlexPanelAp.Builder(key).setDirection("column").build();
        // value holds the list of field changes; a missing list gives an empty content panel.
        List<Map<String, Object>> changes = (List<Map<String, Object>>) changeMap.get("value");
        for (int i = 0; changes != null && i < changes.size(); i++) {
            Map<String, Object> change = changes.get(i);
            // Child keys carry the index, so key "c1" row 0 gives "c1row0", "c1name0" and
            // "c1value0".
            FlexPanelAp row = new HRFlexPanelAp.Builder(key + "row" + i).setDirection("row").build();
            row.getItems().add(new HRLabelAp.Builder(key + "name" + i).setName((String) change.get("fieldName"))
                    .setForeColor("#999999").build());
            // Values are joined as text, so a missing before or after value shows as "null".
            row.getItems().add(new HRLabelAp.Builder(key + "value" + i).setName(change.get("beforeValue") + " → " + change.get("afterValue"))
                    .build());
            content.getItems().add(row);
        }
        return content;
    }
}
