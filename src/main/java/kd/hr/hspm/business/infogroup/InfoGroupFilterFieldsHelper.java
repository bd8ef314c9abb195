/*
 * Holds the fixed set of system field names that are never registered as info group fields.
 */
package kd.hr.hspm.business.infogroup;

import java.util.Set;

/**
 * 信息组字段的过滤：系统字段不作为信息组字段
 */
public class InfoGroupFilterFieldsHelper {

    /**
     * 系统字段
     */
    private static final Set<String> SYS_FIELDS = Set.of("id", "masterid", "boid", "iscurrentversion", "datastatus",
            "sourcevid", "ismodify", "initstatus", "initbatch", "status", "enable", "creator", "createtime",
            "modifier", "modifytime", "person", "employee", "depemp", "businessstatus", "bsed", "bsled", "firstbsed",
            "hisversion", "ishistory", "index", "seq");

    /**
     * 是否为系统字段
     *
     * @param name 字段标识
     */
    public static boolean isSysFilterField(String name) {
        // Exact, case-sensitive match. A set built by Set.of throws NullPointerException on
        // contains(null).
        return SYS_FIELDS.contains(name);
    }
}
