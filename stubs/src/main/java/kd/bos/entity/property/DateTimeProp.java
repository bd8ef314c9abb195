/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.property;

/** A date field that keeps the time of day. */
public class DateTimeProp extends DateProp {
}
