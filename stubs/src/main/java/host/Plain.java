/* Stand-in of the host platform, for running the module here. */
package host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/** Values as plain maps and lists, as the platform writes them to JSON and reads them back. */
public final class Plain {
    private Plain() {
    }

    /** A row as its stored values, a text in the current language, maps and collections of such, anything else as it is. */
    public static Object of(Object value) {
        if (value instanceof DynamicObject) {
            return Host.current().store().toRow((DynamicObject) value);
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> map.put(key, of(item)));
            return map;
        }
        if (value instanceof Collection) {
            Collection<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(item -> list.add(of(item)));
            return list;
        }
        return value;
    }
}
