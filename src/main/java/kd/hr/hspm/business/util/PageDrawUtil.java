package kd.hr.hspm.business.util;

import java.util.Map;

/**
 * 页面绘制的标识
 */
public class PageDrawUtil {

    /**
     * 卡片页放卡片的容器：页签配置的映射实体去掉前缀后加 contentflex，如 hrpi_peraddress 为 peraddresscontentflex
     *
     * @param tabList 页签配置
     */
    public static String getCardContentKey(Map<String, Object> tabList) {
        String mapping = (String) tabList.get("mappingFormid");
        return (mapping == null ? "" : mapping.substring(mapping.indexOf('_') + 1)) + "contentflex";
    }
}
