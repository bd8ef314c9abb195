/*
 * Builds the mobile layout for one record shown as a card; the record arrives as a map from
 * "entity.field" names to display strings. getEntity and getDataId find the entity and id from the
 * record's "entity.id" key, and panel and label keys end in that id so controls of different cards
 * stay distinct. Title, bracket and tag rows go through text(), which records each drawn field in
 * the DTO's usedFieldSet so a field is drawn once. timeLine() joins a start field with its end
 * field and marks the end as used. The private panel() gives every panel an empty Style and
 * Margin.
 */
package kd.sdk.hr.hspm.business.helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.control.HRLabelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.common.dto.CardDrawDTO;
import kd.sdk.hr.hspm.common.utils.CommonUtil;

/**
 * 移动端卡片绘制帮助类
 */
public class CardDrawElyMobHelper {

    /**
     * 暂无数据的面板
     *
     * @param key 面板标识
     */
    public static FlexPanelAp createNotDataFlext(String key) {
        FlexPanelAp noDataFlex = new HRFlexPanelAp.Builder(key).setDirection("column").setAlignItems("center")
                .setJustifyContent("center").setWidth("100%").build();
        // Appending "nodatalabel" to the panel key keeps the label key unique per panel.
        noDataFlex.getItems().add(new HRLabelAp.Builder(key + "nodatalabel").setName(
                ResManager.loadKDString("暂无数据", "CardDrawElyMobHelper_0", "hr-hspm-business")).setFontSize(14)
                .setForeColor("#999999").build());
        return noDataFlex;
    }

    /**
     * 数据 id：数据中“实体.id”的值
     */
    public static String getDataId(Map<String, String> data) {
        // When no key matches, getEntity returns "" and the lookup becomes ".id", which normally
        // gives null.
        return data.get(getEntity(data) + ".id");
    }

    /**
     * 数据所属实体：键“实体.id”的实体，没有时为空串
     */
    public static String getEntity(Map<String, String> data) {
        for (String key : data.keySet()) {
            // The first dot must be the one in ".id", so "hrpi_pereduexp.id" gives
            // "hrpi_pereduexp" while a nested key such as "a.org.id" is skipped; with several
            // matches the map's iteration order decides.
            if (key != null && key.endsWith(".id") && key.indexOf('.') == key.length() - 3) {
                return key.substring(0, key.length() - 3);
            }
        }
        return "";
    }

    /**
     * 字段全名：实体.字段
     */
    public static String getFullFieldName(Map<String, Object> field) {
        // For example, pnumber hrpi_pereduexp and number school give "hrpi_pereduexp.school"; a
        // missing entry shows as "null".
        return field.get("pnumber") + "." + field.get("number");
    }

    /**
     * 日期的展示：yyyy-MM-dd；时间轴的结束字段为最大日期时展示“至今”
     *
     * @param key          字段全名
     * @param date         日期
     * @param timeLineField 时间轴（开始字段, 结束字段）
     */
    public static String handleEndDate(String key, Date date, List<Tuple<String, String>> timeLineField) {
        // Only an end field gets the "to date" text: the date must pass CommonUtil.getMaxDate and
        // the key must equal item2 of some tuple. Start fields and a null list fall through to
        // plain formatting.
        if (timeLineField != null && CommonUtil.getMaxDate(date)) {
            for (Tuple<String, String> tuple : timeLineField) {
                if (key.equals(tuple.item2)) {
                    return ResManager.loadKDString("至今", "CardDrawElyMobHelper_1", "hr-hspm-business");
                }
            }
        }
        // A new SimpleDateFormat per call, since that class is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * 内容字段按页签配置中字段的顺序排列，未配置的字段在后
     */
    public static void fieldSort(CardDrawDTO cardDrawDTO, List<Map<String, Object>> groups) {
        List<String> order = new ArrayList<>();
        for (Map<String, Object> group : groups) {
            // Fields of every group are appended in group order, so the first occurrence of a
            // repeated name decides its position.
            List<Map<String, Object>> fields = (List<Map<String, Object>>) group.get("fields");
            if (fields != null) {
                fields.forEach(field -> order.add(getFullFieldName(field)));
            }
        }
        // Unconfigured fields get Integer.MAX_VALUE, so Integer.compare avoids subtraction
        // overflow; List.sort is stable, so those fields keep their relative order. Example: order
        // [a.x, a.y] and fields [a.z, a.y, a.x] give positions MAX, 1, 0 and sort to a.x, a.y,
        // a.z.
        cardDrawDTO.getContentField().getFields().sort((left, right) -> Integer.compare(position(order, left), position(order, right)));
    }

    private static int position(List<String> order, Object field) {
        // A LabelAp is matched by its key, anything else by its string form.
        int index = order.indexOf(field instanceof LabelAp ? ((LabelAp) field).getKey() : String.valueOf(field));
        return index < 0 ? Integer.MAX_VALUE : index;
    }

    /**
     * 放卡片的容器
     */
    public static FlexPanelAp createContainer(String key) {
        return panel(key, "column");
    }

    /**
     * 一张卡片，margin 为真时与上一张卡片留出间距
     */
    public static FlexPanelAp createCardAp(Map<String, String> data, boolean margin) {
        FlexPanelAp cardAp = panel("card" + getDataId(data), "column");
        cardAp.setBackColor("#FFFFFF");
        if (margin) {
            // Setting the top margin directly relies on panel() having given the card a Margin.
            cardAp.getStyle().getMargin().setTop("12px");
        }
        return cardAp;
    }

    /**
     * 卡片可点击的区域 cflext+数据 id，点击进入详情
     */
    public static FlexPanelAp createContenFlextAp(Map<String, String> data) {
        FlexPanelAp contentFlexAp = panel("cflext" + getDataId(data), "row");
        contentFlexAp.setClickable(true);
        return contentFlexAp;
    }

    /**
     * 卡片的内容：标题行与内容行
     */
    public static FlexPanelAp createCardContentAp(Map<String, String> data) {
        return panel("cardcontent" + getDataId(data), "column");
    }

    /**
     * 进入详情的箭头
     */
    public static VectorAp createVectorAp(Map<String, String> data) {
        VectorAp vectorAp = new VectorAp();
        vectorAp.setKey("vector" + getDataId(data));
        vectorAp.setfontClass("kdfont kdfont-fanhui2");
        return vectorAp;
    }

    /**
     * 删除操作：标签 del:实体:数据 id
     */
    public static FlexPanelAp createDeleteOpFlextAp(Map<String, String> data) {
        FlexPanelAp opFlexAp = panel("opflex" + getDataId(data), "row");
        opFlexAp.setJustifyContent("flex-end");
        // The label key carries both entity and id, e.g. "del:hrpi_pereduexp:123", so both can be
        // recovered from the key alone.
        opFlexAp.getItems().add(new HRLabelAp.Builder("del:" + getEntity(data) + ":" + getDataId(data))
                .setName(ResManager.loadKDString("删除", "CardDrawElyMobHelper_2", "hr-hspm-business"))
                .setForeColor("#FF0000").setFontSize(14).setClickable(true).build());
        return opFlexAp;
    }

    /**
     * 标题行：标题字段、括号字段与标签字段；未配置这些字段时为 null
     */
    public static FlexPanelAp createTitleRowAp(Map<String, Map<String, Object>> fieldMap, CardDrawDTO cardDrawDTO,
                                               Map<String, Tuple<String, String>> timeLineFieldMap, Map<String, String> data) {
        // With no configured title, bracket or tag field there is no title row at all, so callers
        // must accept null.
        if (cardDrawDTO.getTitleField().getFields().isEmpty() && cardDrawDTO.getBracketField().getFields().isEmpty()
                && cardDrawDTO.getTagField().getFields().isEmpty()) {
            return null;
        }
        String dataId = getDataId(data);
        FlexPanelAp titleRowAp = panel("titlerow" + dataId, "row");
        // Title, bracket and tag fields are added in that order; a field already used earlier, or
        // one with an empty value, gets no label.
        for (Object field : cardDrawDTO.getTitleField().getFields()) {
            String text = text(String.valueOf(field), fieldMap, cardDrawDTO, timeLineFieldMap, data);
            if (text != null) {
                titleRowAp.getItems().add(label(String.valueOf(field), dataId, text, 16, "#212121"));
            }
        }
        for (Object field : cardDrawDTO.getBracketField().getFields()) {
            String text = text(String.valueOf(field), fieldMap, cardDrawDTO, timeLineFieldMap, data);
            if (text != null) {
                // Bracket text is wrapped in parentheses, e.g. value "A" shows as "(A)".
                titleRowAp.getItems().add(label(String.valueOf(field), dataId, "(" + text + ")", 16, "#212121"));
            }
        }
        for (Object field : cardDrawDTO.getTagField().getFields()) {
            String text = text(String.valueOf(field), fieldMap, cardDrawDTO, timeLineFieldMap, data);
            if (text != null) {
                titleRowAp.getItems().add(label(String.valueOf(field), dataId, text, 12, "#666666"));
            }
        }
        return titleRowAp;
    }

    /**
     * 内容行：可带字段名称；时间轴的开始字段与结束字段合为一行“开始 ~ 结束”
     */
    public static FlexPanelAp createContentField(Map<String, Object> field, Object conField, CardDrawDTO cardDrawDTO,
                                                 Map<String, Tuple<String, String>> timeLineFieldMap, Map<String, String> data,
                                                 boolean hasContentTitle) {
        String fieldName = getFullFieldName(field);
        String dataId = getDataId(data);
        // Content rows do not go through text(), so they ignore usedFieldSet, yet timeLine still
        // marks the end field as used.
        String text = timeLine(fieldName, cardDrawDTO, timeLineFieldMap, data);
        FlexPanelAp rowAp = panel("row" + fieldName + dataId, "row");
        rowAp.getStyle().getMargin().setTop("8px");
        if (hasContentTitle) {
            rowAp.getItems().add(label(fieldName + "title", dataId, field.get("displayname") + "：", 14, "#999999"));
        }
        // Without a time line the raw value is shown, which may be null when the data lacks the
        // field.
        rowAp.getItems().add(label(fieldName, dataId, text != null ? text : data.get(fieldName), 14, "#666666"));
        return rowAp;
    }

    private static String text(String fieldName, Map<String, Map<String, Object>> fieldMap, CardDrawDTO cardDrawDTO,
                               Map<String, Tuple<String, String>> timeLineFieldMap, Map<String, String> data) {
        // usedFieldSet.add comes last, so a field is marked used only when it has a value and is
        // configured; add returns false for a field already drawn, which suppresses a second
        // label.
        if (HRStringUtils.isEmpty(data.get(fieldName)) || !fieldMap.containsKey(fieldName) || !cardDrawDTO.usedFieldSet.add(fieldName)) {
            return null;
        }
        String text = timeLine(fieldName, cardDrawDTO, timeLineFieldMap, data);
        return text != null ? text : data.get(fieldName);
    }

    /**
     * 时间轴开始字段的“开始 ~ 结束”，同时记下结束字段已画；其它字段为 null
     */
    private static String timeLine(String fieldName, CardDrawDTO cardDrawDTO, Map<String, Tuple<String, String>> timeLineFieldMap,
                                   Map<String, String> data) {
        Tuple<String, String> tuple = timeLineFieldMap == null ? null : timeLineFieldMap.get(fieldName);
        // The map may also hold end fields, but only a start field (item1) produces combined text.
        if (tuple == null || !fieldName.equals(tuple.item1)) {
            return null;
        }
        cardDrawDTO.usedFieldSet.add(tuple.item2);
        String end = data.get(tuple.item2);
        // A start value "A" with end "B" gives "A ~ B"; a missing end gives "A ~ ".
        return data.get(fieldName) + " ~ " + (end == null ? "" : end);
    }

    private static LabelAp label(String id, String dataId, String text, int fontSize, String color) {
        // The key adds the data id so each card's label is unique, while the id stays the bare
        // field name shared by all cards.
        return new HRLabelAp.Builder(id + dataId).setId(id).setName(text).setFontSize(fontSize).setForeColor(color).build();
    }

    private static FlexPanelAp panel(String key, String direction) {
        FlexPanelAp panel = new HRFlexPanelAp.Builder(key).setDirection(direction).build();
        Style style = new Style();
        // A fresh Style and Margin let callers set margins through getStyle().getMargin() without
        // null checks.
        style.setMargin(new Margin());
        panel.setStyle(style);
        return panel;
    }
}
