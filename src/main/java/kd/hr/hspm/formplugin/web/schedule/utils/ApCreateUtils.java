package kd.hr.hspm.formplugin.web.schedule.utils;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;

/**
 * 运行时控件的创建
 */
public class ApCreateUtils {

    /**
     * 页面级的内容面板：占满宽度、可换行
     */
    public static FlexPanelAp createFlexAp(String key, String name) {
        FlexPanelAp flexAp = createOriginalFlexAp(key, name);
        flexAp.setWidth(new LocaleString("100%"));
        flexAp.setWrap(true);
        return flexAp;
    }

    /**
     * 只有标识与名称的面板
     */
    public static FlexPanelAp createOriginalFlexAp(String key, String name) {
        FlexPanelAp flexAp = new FlexPanelAp();
        flexAp.setKey(key);
        flexAp.setName(new LocaleString(name));
        return flexAp;
    }

    /**
     * 标签，name 为展示的文本
     */
    public static LabelAp createLabelAp(String key, String name) {
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(key);
        labelAp.setName(new LocaleString(name));
        return labelAp;
    }
}
