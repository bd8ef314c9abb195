/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.entity.commonfield;

/** A date without time. */
public class DateField extends DateTimeField {
}
