/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.filter;

/** A value of a filter row. */
public class FilterValue {
    private final Object value;

    public FilterValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
