/*
 * PC time-axis card: draws the small card, lays its content out in a fixed number of columns, and
 * puts a start ~ end label to the left of it. The label text comes from the first time-line field
 * pair, read from the row data.
 */
package kd.sdk.hr.hspm.formplugin.web.file.employee.base;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.control.HRLabelAp;
import kd.sdk.hr.hspm.business.helper.CardDrawElyMobHelper;

/**
 * PC 员工档案时间轴大卡片基类：卡片左侧为时间轴（开始 ~ 结束），内容按列数排布。
 */
public class BigElyTimeAxisCardEdit extends SmallElyCardEdit {

    /**
     * 内容字段每行的列数
     */
    protected int getColumnNum() {
        // Default of three columns per row. Subclasses override this to change it.
        return 3;
    }

    @Override
    protected FlexPanelAp drawCard(Map<String, Object> group, List<Map<String, String>> dataList, int index, boolean margin) {
        Map<String, String> data = dataList.get(index);
        String dataId = CardDrawElyMobHelper.getDataId(data);
        // Always drawn without margin, whatever the caller passes.
        FlexPanelAp cardAp = super.drawCard(group, dataList, index, false);
        // 内容行按列数等宽排布
        FlexPanelAp cardContentAp = (FlexPanelAp) ((FlexPanelAp) cardAp.getItems().get(0)).getItems().get(0);
        cardContentAp.setWrap(true);
        cardContentAp.setDirection("row");
        for (ControlAp<?> item : cardContentAp.getItems()) {
            // Items whose key starts with "row" get an integer-divided share of the width: 3
            // columns gives 100/3 = "33%" and 4 gives "25%". All other items take the full width.
            item.setWidth(new LocaleString(item.getKey().startsWith("row") ? 100 / getColumnNum() + "%" : "100%"));
        }
        FlexPanelAp axisAp = new HRFlexPanelAp.Builder("timeaxis" + dataId).setDirection("row").build();
        List<Tuple<String, String>> timeLineField = cardDrawDTO.getTimeLineField();
        // Without a time-line field, the axis panel holds only the card.
        if (!timeLineField.isEmpty()) {
            Tuple<String, String> tuple = timeLineField.get(0);
            String end = data.get(tuple.item2);
            LabelAp timeAp = new HRLabelAp.Builder("timelabel" + dataId)
                    .setName(data.getOrDefault(tuple.item1, "") + " ~ " + (end == null ? "" : end))
                    .setFontSize(12).setForeColor("#666666").build();
            changeLabelStyle(timeAp);
            axisAp.getItems().add(timeAp);
        }
        // Added after the time label, so in this row layout the time appears to the left of the
        // card.
        axisAp.getItems().add(cardAp);
        return axisAp;
    }
}
