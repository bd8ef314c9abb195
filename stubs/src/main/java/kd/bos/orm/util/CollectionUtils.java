/* Stand-in of the host platform, for running the module here. */
package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

public class CollectionUtils {
    /** The elements of an array, primitive ones boxed. */
    public static java.util.List arrayToList(Object source) {
        java.util.List<Object> list = new java.util.ArrayList<>();
        for (int i = 0; source != null && i < java.lang.reflect.Array.getLength(source); i++) {
            list.add(java.lang.reflect.Array.get(source, i));
        }
        return list;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
