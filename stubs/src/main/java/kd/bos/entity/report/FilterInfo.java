/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** The values of a report form's filter fields when the query ran. */
public class FilterInfo {
    private final List<FilterItemInfo> filterItems = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public Object getValue(String propName) {
        return filterItems.stream().filter(item -> item.getPropName().equals(propName)).map(FilterItemInfo::getValue)
                .filter(value -> value != null).findFirst().orElse(null);
    }

    public Date getDate(String propName) {
        return (Date) getValue(propName);
    }

    /** A number, or the id of a base data value; 0 when empty. */
    public long getLong(String propName) {
        Object value = getValue(propName);
        value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        return value == null ? 0L : ((Number) value).longValue();
    }
}
