/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

/** The filter panel of a list is built: plug-ins may set its columns' defaults and items. */
public class FilterContainerInitArgs {
    private final List<FilterColumn> commonFilterColumns;

    public FilterContainerInitArgs(List<FilterColumn> commonFilterColumns) {
        this.commonFilterColumns = commonFilterColumns;
    }

    /** The columns of the quick search; the stand-in's panel has one set of columns. */
    public List<FilterColumn> getFastFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public FilterColumn getFilterColumn(String fieldName) {
        return commonFilterColumns.stream().filter(column -> column.getFieldName().equals(fieldName)).findFirst().orElse(null);
    }
}
