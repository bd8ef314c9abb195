/*
 * Maps each revisable record kind to three entity names: the revise entity, the business entity it
 * edits, and the log entity that records revisions. It also holds the fields that a
 * before-and-after comparison skips for that kind. Each static lookup scans the constants in
 * declaration order, returns the first match, and returns null for an unknown name.
 * getCompareExcludeFieldList builds a fresh list of the common fields plus the kind's own fields.
 */
package kd.sdk.hr.hspm.business.revise.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 修订实体与业务实体、修订日志实体的对应关系
 */
public enum ReviseEntityNameHelperEnum {
    /**
     * For this record kind the organisation, position, job and standard-position references are
     * also left out of the comparison, in addition to the common fields.
     */
    EMPPOSORGREL("hspm_revempposorgrel", "hrpi_empposorgrel", "hspm_revempposorgrellog",
            Arrays.asList("adminorg", "position", "job", "stdposition")),
    /**
     * This kind and the next add no fields of their own, so only the common exclusions apply to
     * them.
     */
    TRIALPERIOD("hspm_revtrialperiod", "hrpi_trialperiod", "hspm_revtrialperiodlog", new ArrayList<>()),
    EMPENTREL("hspm_revempentrel", "hrpi_empentrel", "hspm_revempentrellog", new ArrayList<>());

    /**
     * 修订前后比较时各实体都不比较的字段：主键及历史模型的字段
     */
    private static final List<String> COMMON_EXCLUDE_FIELDS = Arrays.asList("id", "boid", "iscurrentversion", "datastatus",
            "creator", "createtime", "modifier", "modifytime");

    /**
     * The entity names are the keys of the lookups; two constants sharing a name would make the
     * later one unreachable.
     */
    private final String reviseEntityName;
    private final String baseEntityName;
    private final String logEntityName;
    private final List<String> excludeFields;

    ReviseEntityNameHelperEnum(String reviseEntityName, String baseEntityName, String logEntityName, List<String> excludeFields) {
        this.reviseEntityName = reviseEntityName;
        this.baseEntityName = baseEntityName;
        this.logEntityName = logEntityName;
        this.excludeFields = excludeFields;
    }

    private static ReviseEntityNameHelperEnum byReviseEntityName(String reviseEntityName) {
        // equals is called on the stored name, so a null argument matches nothing and the lookup
        // returns null.
        return Arrays.stream(values()).filter(value -> value.reviseEntityName.equals(reviseEntityName)).findFirst().orElse(null);
    }

    private static ReviseEntityNameHelperEnum byBaseEntityName(String baseEntityName) {
        return Arrays.stream(values()).filter(value -> value.baseEntityName.equals(baseEntityName)).findFirst().orElse(null);
    }

    /**
     * 修订实体对应的修订日志实体，未知时为 null
     */
    public static String getLogEntityNameByReviseEntityName(String reviseEntityName) {
        // An unknown revise entity yields null, so callers must handle a missing log entity.
        ReviseEntityNameHelperEnum value = byReviseEntityName(reviseEntityName);
        return value == null ? null : value.logEntityName;
    }

    /**
     * 修订实体对应的业务实体，未知时为 null
     */
    public static String getBaseEntityNameByReviseEntityName(String reviseEntityName) {
        ReviseEntityNameHelperEnum value = byReviseEntityName(reviseEntityName);
        return value == null ? null : value.baseEntityName;
    }

    /**
     * 业务实体对应的修订实体，未知时为 null
     */
    public static String getEntityNameByBaseEntityName(String baseEntityName) {
        ReviseEntityNameHelperEnum value = byBaseEntityName(baseEntityName);
        return value == null ? null : value.reviseEntityName;
    }

    /**
     * 业务实体对应的修订日志实体，未知时为 null
     */
    public static String getLogEntityNameByBaseEntityName(String baseEntityName) {
        ReviseEntityNameHelperEnum value = byBaseEntityName(baseEntityName);
        return value == null ? null : value.logEntityName;
    }

    /**
     * 业务实体修订前后比较时不比较的字段
     *
     * @param baseEntityName 业务实体编码（修订日志中的 revisenumber）
     */
    public static List<String> getCompareExcludeFieldList(String baseEntityName) {
        // The constant is copied because an Arrays.asList list has a fixed size and addAll on it
        // would throw UnsupportedOperationException; the copy also keeps callers from changing the
        // shared list.
        List<String> fields = new ArrayList<>(COMMON_EXCLUDE_FIELDS);
        ReviseEntityNameHelperEnum value = byBaseEntityName(baseEntityName);
        if (value != null) {
            // Example: hrpi_empposorgrel gives the 8 common fields plus 4 of its own, 12 in total;
            // an unknown entity gives only the 8 common fields.
            fields.addAll(value.excludeFields);
        }
        return fields;
    }
}
