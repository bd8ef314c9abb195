/* Stand-in of the host platform, for running the module here. */
package kd.bos.filter;

/** A column of a list's filter panel. */
public class FilterColumn {
    private Object[] defaultValues;

    public void setDefaultValues(Object[] defaultValues) {
        this.defaultValues = defaultValues;
    }
}
