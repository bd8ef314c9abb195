/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.filter;

import java.util.List;

/** A row of a filter grid: the field and, for a base data field, the ids chosen. */
public class SimpleFilterRow {
    private final String fieldName;
    private final List<FilterValue> baseDataIds;

    public SimpleFilterRow(String fieldName, List<FilterValue> baseDataIds) {
        this.fieldName = fieldName;
        this.baseDataIds = baseDataIds;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<FilterValue> getBaseDataIds() {
        return baseDataIds;
    }
}
