/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Before the F7 picker of a filter panel column opens: listeners may set its filters or add to them. */
public class BeforeFilterF7SelectEvent {
    private final String fieldName;
    private List<QFilter> qfilters = new ArrayList<>();
    private final List<QFilter> customQFilters = new ArrayList<>();

    public BeforeFilterF7SelectEvent(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public void setQfilters(List<QFilter> qfilters) {
        this.qfilters = qfilters;
    }

    /** Filters added to the picker's own. */
    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
