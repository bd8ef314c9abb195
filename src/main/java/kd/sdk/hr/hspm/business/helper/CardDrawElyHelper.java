/*
 * Builds the two clickable delete controls for card and edit pages: a grey icon and a blue
 * localized text label. Each uses the caller's key as both key and id, so one string identifies
 * the control either way.
 */
package kd.sdk.hr.hspm.business.helper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;

/**
 * 卡片与编辑页面的绘制帮助类
 */
public class CardDrawElyHelper {

    /**
     * 删除图标：点击后由页面按标识处理删除
     *
     * @param key 图标标识
     */
    public static VectorAp createDeleteVectorAp(String key) {
        VectorAp vectorAp = new VectorAp();
        vectorAp.setKey(key);
        vectorAp.setId(key);
        vectorAp.setfontClass("kdfont kdfont-shanchu");
        vectorAp.setForeColor("#999999");
        vectorAp.setClickable(true);
        return vectorAp;
    }

    /**
     * 删除文字链接：点击后由页面按标识处理删除
     *
     * @param key 标签标识
     */
    public static LabelAp createDeleteOpLabel(String key) {
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(key);
        labelAp.setId(key);
        labelAp.setName(new LocaleString(ResManager.loadKDString("删除", "CardDrawElyHelper_0", "hr-hspm-formplugin")));
        labelAp.setForeColor("#5582F3");
        labelAp.setClickable(true);
        return labelAp;
    }
}
