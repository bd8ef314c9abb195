/*
 * Compares two versions of the same record field by field and reports, for each compared field,
 * whether it changed, together with both values as text. compareAndGetAllDiffCol walks the
 * properties of the revised object, skips the names in the exclusion list given to the
 * constructor, and passes each remaining field to getCompareResult. Before comparing, plain
 * normalises each value: a reference becomes its primary key and an empty string becomes null.
 * same then compares decimals by value and dates by instant.
 */
package kd.sdk.hr.hspm.business.revise.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 两个版本数据的逐字段比较
 */
public class DynamicConvertUtils {

    /**
     * 不比较的字段
     */
    private final List<String> excludeFields;

    /**
     * The exclusion list is kept by reference, not copied, and is matched against property names
     * exactly.
     */
    public DynamicConvertUtils(List<String> excludeFields) {
        this.excludeFields = excludeFields;
    }

    /**
     * 修订后与修订前逐字段比较，不比较排除的字段
     *
     * @param afterDyn  修订后的数据
     * @param beforeDyn 修订前的数据
     * @return 每个比较字段的结果
     */
    public List<CompareResult> compareAndGetAllDiffCol(DynamicObject afterDyn, DynamicObject beforeDyn) {
        List<CompareResult> results = new ArrayList<>();
        // Fields are taken from the revised object's type, so a field that exists only on the
        // earlier version is never reported.
        for (IDataEntityProperty property : afterDyn.getDataEntityType().getProperties()) {
            if (!excludeFields.contains(property.getName())) {
                results.add(getCompareResult(property, afterDyn, beforeDyn));
            }
        }
        return results;
    }

    /**
     * 一个字段的比较结果：基础资料按 id，数值按大小，日期按时间，其余按值
     *
     * @param property  字段
     * @param sourceDyn 修订后的数据
     * @param newDyn    修订前的数据
     */
    public static CompareResult getCompareResult(IDataEntityProperty property, DynamicObject sourceDyn, DynamicObject newDyn) {
        CompareResult result = new CompareResult();
        result.setPropKey(property.getName());
        result.setPropType(property.getClass().getName());
        // A null data object yields a null value, so comparing against a missing earlier version
        // marks every non-empty field as changed.
        Object after = plain(sourceDyn == null ? null : sourceDyn.get(property.getName()));
        Object before = plain(newDyn == null ? null : newDyn.get(property.getName()));
        // The same flag uses the normalised values, while the texts below can still differ:
        // BigDecimal 1.5 and 1.50 count as the same but show as "1.5" and "1.50".
        result.setSame(same(before, after));
        // Null stays null instead of becoming the text "null", so a cleared value can be told
        // apart from one that was never set.
        result.setBeforeValue(before == null ? null : String.valueOf(before));
        result.setAfterValue(after == null ? null : String.valueOf(after));
        return result;
    }

    /**
     * 两个基础资料是否为同一业务对象（按 boid 比较），都为空时相同
     */
    public static boolean compareBoBaseDataCol(DynamicObject data, DynamicObject sourceData) {
        // When either side is null, the two count as the same only if both are null.
        if (data == null || sourceData == null) {
            return data == sourceData;
        }
        // Comparing by boid treats two versions of one business object as equal even when their
        // row ids differ.
        return data.getLong("boid") == sourceData.getLong("boid");
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            // A referenced object is reduced to its primary key, so two separately loaded copies
            // of the same record compare equal.
            return ((DynamicObject) value).getPkValue();
        }
        // Treating an empty string as null stops a field that changed from null to "" from being
        // reported as changed.
        return "".equals(value) ? null : value;
    }

    private static boolean same(Object before, Object after) {
        if (before instanceof BigDecimal && after instanceof BigDecimal) {
            // compareTo ignores scale, while BigDecimal.equals would treat 2.0 and 2.00 as
            // different.
            return ((BigDecimal) before).compareTo((BigDecimal) after) == 0;
        }
        if (before instanceof Date && after instanceof Date) {
            // Comparing milliseconds lets a Date and a Timestamp for the same instant count as
            // equal.
            return ((Date) before).getTime() == ((Date) after).getTime();
        }
        // Any other pair falls back to Objects.equals, so two nulls are equal.
        return Objects.equals(before, after);
    }

    /**
     * 一个字段的比较结果
     */
    public static class CompareResult {
        private String propKey;
        private String propType;
        private boolean same;
        private String beforeValue;
        private String afterValue;

        public String getPropKey() {
            return propKey;
        }

        public void setPropKey(String propKey) {
            this.propKey = propKey;
        }

        public void setPropType(String propType) {
            this.propType = propType;
        }

        public boolean isSame() {
            return same;
        }

        public void setSame(boolean same) {
            this.same = same;
        }

        public void setBeforeValue(String beforeValue) {
            this.beforeValue = beforeValue;
        }

        public void setAfterValue(String afterValue) {
            this.afterValue = afterValue;
        }
    }
}
