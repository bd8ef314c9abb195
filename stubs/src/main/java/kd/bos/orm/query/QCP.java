/* Stand-in of the host platform, for running the module here. */
package kd.bos.orm.query;

/** The compare operators of a filter. */
public final class QCP {
    public static final String equals = "=";
    public static final String not_equals = "<>";
    public static final String in = "in";
    public static final String not_in = "not in";
    public static final String large_than = ">";
    public static final String large_equals = ">=";
    public static final String less_than = "<";
    public static final String less_equals = "<=";

    private QCP() {
    }
}
