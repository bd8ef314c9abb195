/* Stand-in of the host platform, for running the module here. */
package kd.bos.filter;

import java.util.LinkedHashMap;
import java.util.Map;

/** A column of a list's filter panel, as the list's metadata declares it. */
public class FilterColumn {
    private final String fieldName;
    protected final Map<String, Object> state = new LinkedHashMap<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setDefaultValues(Object[] defaultValues) {
        state.put("defaultValues", defaultValues);
    }

    public Map<String, Object> state() {
        return state;
    }
}
