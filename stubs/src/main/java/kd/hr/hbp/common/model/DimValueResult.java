/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.common.model;

import java.util.List;

/** The values of a permission dimension a user holds; all when isAll. */
public class DimValueResult {
    private boolean all;
    private List<Object> values;

    public boolean isAll() {
        return all;
    }

    public void setAll(boolean all) {
        this.all = all;
    }

    public List<Object> getValues() {
        return values;
    }

    public void setValues(List<Object> values) {
        this.values = values;
    }

    /** The values as texts. */
    public java.util.Set<String> getDimValueIds() {
        java.util.Set<String> ids = new java.util.LinkedHashSet<>();
        if (values != null) {
            values.forEach(value -> ids.add(String.valueOf(value)));
        }
        return ids;
    }
}
