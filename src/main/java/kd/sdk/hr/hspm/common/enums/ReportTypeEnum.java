/*
 * Bundles, for each report type, its type code with the query entity, display scheme page and
 * report page, and indexes the constants by type code.
 */
package kd.sdk.hr.hspm.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 报表类型：类型标识、报表查询实体、报表显示方案页面、报表页面
 */
public enum ReportTypeEnum {
    EMP("1", "hspm_reportquery", "hspm_reportdisplay", "hspm_empreport"),
    QUITEMP("2", "hspm_quitreportquery", "hspm_quitreportdisplay", "hspm_quitempreport");

    /**
     * 类型标识 -> 报表类型
     */
    public static final Map<String, ReportTypeEnum> STATUS_CACHE = new HashMap<>(4);

    static {
        // Runs after all constants exist, so values() is complete; STATUS_CACHE.get("1") gives
        // EMP, and an unknown code gives null.
        for (ReportTypeEnum value : values()) {
            STATUS_CACHE.put(value.type, value);
        }
    }

    private final String type;

    private final String queryPage;

    private final String plan;

    private final String page;

    ReportTypeEnum(String type, String queryPage, String plan, String page) {
        this.type = type;
        this.queryPage = queryPage;
        this.plan = plan;
        this.page = page;
    }

    public String getType() {
        return type;
    }

    public String getQueryPage() {
        return queryPage;
    }

    public String getPlan() {
        return plan;
    }

    public String getPage() {
        return page;
    }
}
