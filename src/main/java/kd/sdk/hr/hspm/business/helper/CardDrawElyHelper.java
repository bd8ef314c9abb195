package kd.sdk.hr.hspm.business.helper;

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
}
