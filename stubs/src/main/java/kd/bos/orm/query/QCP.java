/* Stand-in of the host platform, for running the module here. */
package kd.bos.orm.query;

/** The compare operators of a filter. */
public class QCP {
    public static final String in = "in";
}
