/* Stand-in of the host platform, for running the module here. */
package kd.bos.print.core.data.field;

/** A value of a print data row. */
public class Field {
    private final Object value;

    public Field(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
