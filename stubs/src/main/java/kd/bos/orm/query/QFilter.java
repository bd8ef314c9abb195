/* Stand-in of the host platform, for running the module here. */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A condition on a row: property, comparison and value, joined left to right with further
 * conditions by and/or. The property may be a dotted path through references ("person.id").
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    /** A filter given as {"property", "cp", "value"}. */
    public static QFilter fromSerializedString(String serialized) {
        com.alibaba.fastjson.JSONObject filter = com.alibaba.fastjson.JSON.parseObject(serialized);
        return new QFilter(filter.getString("property"), filter.getString("cp"), filter.get("value"));
    }

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] { Boolean.TRUE, filter });
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    public Object getValue() {
        return value;
    }

    public String getProperty() {
        return property;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] { Boolean.FALSE, filter });
        return this;
    }

    /** Evaluates the filter on the row (the host's query does this in place of SQL). */
    public boolean test(DynamicObject row) {
        boolean result = testOwn(row);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(row);
            result = (Boolean) nest[0] ? result && next : result || next;
        }
        return result;
    }

    private boolean testOwn(DynamicObject row) {
        int dot = property.indexOf('.');
        Object head = dot > 0 ? row.get(property.substring(0, dot)) : null;
        if (head instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
            // a path through an entry holds when it holds for one of the entry's rows
            QFilter rest = new QFilter(property.substring(dot + 1), cp, value);
            return ((kd.bos.dataentity.entity.DynamicObjectCollection) head).stream().anyMatch(rest::testOwn);
        }
        Object left = row.get(property);
        if (left instanceof DynamicObject) {
            left = ((DynamicObject) left).getPkValue();
        }
        switch (cp) {
        case "=":
            return same(left, value);
        case "<>":
        case "!=":
            return !same(left, value);
        case ">":
            return compare(left, value) > 0;
        case ">=":
            return compare(left, value) >= 0;
        case "<":
            return compare(left, value) < 0;
        case "<=":
            return compare(left, value) <= 0;
        case "in":
            return in(left);
        case "not in":
            return !in(left);
        case "like":
            return left != null && like(left.toString(), String.valueOf(value));
        case "is null":
            return left == null;
        case "is not null":
            return left != null;
        default:
            throw new IllegalArgumentException("comparison not supported: " + cp);
        }
    }

    private boolean in(Object left) {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof long[] ? Arrays.asList(Arrays.stream((long[]) value).boxed().toArray()) : Arrays.asList(value);
        return values.stream().anyMatch(item -> same(left, item));
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return text.matches(regex.toString());
    }

    private static boolean same(Object left, Object right) {
        if (left == null || right == null) {
            return left == right;
        }
        return compare(left, right) == 0;
    }

    public String toString() {
        Object shown = value instanceof Object[] ? Arrays.toString((Object[]) value) : value instanceof long[] ? Arrays.toString((long[]) value)
                : value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value) : value;
        StringBuilder text = new StringBuilder(property + " " + cp + (cp.endsWith("null") ? "" : " " + shown));
        for (Object[] nest : nests) {
            text.append((Boolean) nest[0] ? " and (" : " or (").append(nest[1]).append(')');
        }
        return text.toString();
    }

    /** Numbers by value, flags against 1/0 and true/false, dates by time, anything else as text. */
    public static int compare(Object left, Object right) {
        if (left == null || right == null) {
            return left == null ? (right == null ? 0 : -1) : 1;
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return Boolean.compare(flag(left), flag(right));
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        BigDecimal l = number(left);
        BigDecimal r = number(right);
        if (l != null && r != null) {
            return l.compareTo(r);
        }
        return left.toString().compareTo(right.toString());
    }

    private static boolean flag(Object value) {
        return "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
    }

    private static BigDecimal number(Object value) {
        try {
            return value instanceof Number || value instanceof String ? new BigDecimal(value.toString()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
