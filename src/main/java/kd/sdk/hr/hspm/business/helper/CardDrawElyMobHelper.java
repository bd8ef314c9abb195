package kd.sdk.hr.hspm.business.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.control.HRLabelAp;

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
        noDataFlex.getItems().add(new HRLabelAp.Builder(key + "nodatalabel").setName(
                ResManager.loadKDString("暂无数据", "CardDrawElyMobHelper_0", "hr-hspm-business")).setFontSize(14)
                .setForeColor("#999999").build());
        return noDataFlex;
    }
}
