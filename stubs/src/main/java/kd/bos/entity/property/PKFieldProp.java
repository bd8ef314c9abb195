/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.property;

/** The primary key "id" of an entity. */
public class PKFieldProp extends LongProp {
    public ValueComparator getValueComparator() {
        return new ValueComparator();
    }

    /** Tells a key that is not set (null, 0 or empty). */
    public static class ValueComparator {
        public boolean compareValue(Object value) {
            return value == null || "0".equals(value.toString()) || "".equals(value);
        }
    }
}
