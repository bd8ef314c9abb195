/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.events;

import java.util.Map;

import kd.bos.filter.FilterColumn;

/** A list's filter panel is set up: its columns by field name. */
public class FilterContainerInitArgs {
    private final Map<String, FilterColumn> filterColumns;

    public FilterContainerInitArgs(Map<String, FilterColumn> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public FilterColumn getFilterColumn(String fieldName) {
        return filterColumns.get(fieldName);
    }
}
