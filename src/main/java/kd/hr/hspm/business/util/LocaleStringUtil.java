/*
 * Compares entered multilingual text with an existing localized name, one language at a time.
 */
package kd.hr.hspm.business.util;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 多语言文本工具
 */
public class LocaleStringUtil {

    /**
     * 任一语言的非空文本与已有名称同语言的文本相同（忽略大小写）
     *
     * @param items 语言与文本
     * @param name  已有名称
     */
    public static boolean existEquals(Map<String, String> items, ILocaleString name) {
        if (items == null || name == null) {
            return false;
        }
        for (Map.Entry<String, String> item : items.entrySet()) {
            // A language the name lacks gives null, and equalsIgnoreCase never matches null, so
            // that entry counts as no match.
            Object exist = name.getOrDefault(item.getKey(), null);
            // Blank entries are skipped; e.g. with zh_CN "Sales" and en_US " ", the result is true
            // only if the name's zh_CN text is "sales" in any case.
            if (item.getValue() != null && !item.getValue().trim().isEmpty() && item.getValue().equalsIgnoreCase((String) exist)) {
                return true;
            }
        }
        return false;
    }
}
