/* Stand-in of the host platform, for running the module here. */
package kd.bos.print.core.data.field;

public class DateTimeField extends Field {
    public DateTimeField(java.sql.Timestamp value) {
        super(value);
    }
}
