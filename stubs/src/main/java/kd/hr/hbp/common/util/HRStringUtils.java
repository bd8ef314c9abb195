/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.common.util;

import java.util.Objects;

public class HRStringUtils {
    /** Null, or nothing but blanks. */
    /** The text cut at each separator; empty for null. */
    public static String[] split(String value, String separator) {
        return value == null ? new String[0] : value.split(java.util.regex.Pattern.quote(separator));
    }

    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean equals(String left, String right) {
        return Objects.equals(left, right);
    }

    public static boolean isBlank(String value) {
        return isEmpty(value);
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean equalsIgnoreCase(String left, String right) {
        return left == null ? right == null : left.equalsIgnoreCase(right);
    }

    public static String arrayToString(Object[] values, String separator) {
        return java.util.Arrays.stream(values).map(String::valueOf).collect(java.util.stream.Collectors.joining(separator));
    }
}
