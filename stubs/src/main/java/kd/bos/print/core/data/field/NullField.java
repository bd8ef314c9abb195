/* Stand-in of the host platform, for running the module here. */
package kd.bos.print.core.data.field;

/** An empty value of a print data row. */
public class NullField extends Field {
    public NullField() {
        super(null);
    }
}
