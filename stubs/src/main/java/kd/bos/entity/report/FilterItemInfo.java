/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.report;

/** A filter field of a report form and its value when the query ran. */
public class FilterItemInfo {
    private final String propName;
    private final Object value;

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }
}
