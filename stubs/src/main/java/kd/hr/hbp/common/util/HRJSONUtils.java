/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.common.util;

/** Reads ids out of custom params, which arrive as numbers or texts. */
public class HRJSONUtils {
    /** The param as a Long: a number, or a text of digits; null otherwise. */
    public static Long getLongValOfCustomParam(Object param) {
        if (param instanceof Number) {
            return ((Number) param).longValue();
        }
        if (param instanceof String && ((String) param).matches("-?\\d+")) {
            return Long.valueOf((String) param);
        }
        return null;
    }
}
