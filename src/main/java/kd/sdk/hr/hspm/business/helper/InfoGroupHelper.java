package kd.sdk.hr.hspm.business.helper;

import java.util.Set;

/**
 * 信息组帮助类
 */
public class InfoGroupHelper {

    /**
     * 单行模板的页面：一个人员只有一行数据的信息
     */
    private static final Set<String> SINGLE_ROW_PAGES = Set.of("hrpi_person", "hrpi_pertsprop", "hrpi_perregion",
            "hrpi_percontact", "hrpi_perserlen", "hrpi_fertilityinfo");

    /**
     * 页面是否为单行模板
     *
     * @param pageNumber 页面编码
     */
    public static boolean isSingleRowTpl(String pageNumber) {
        return SINGLE_ROW_PAGES.contains(pageNumber);
    }
}
