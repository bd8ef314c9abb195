/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

public class HRDynamicObjectUtils {
    /** The row's values by property name; a reference also gives "name_id", the id it refers to (0 when empty). */
    public static Map<String, Object> convertDynamicObjectToMap(DynamicObject object) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            Object value = object.get(property.getName());
            map.put(property.getName(), value);
            if (property instanceof BasedataProp) {
                map.put(property.getName() + "_id", value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : 0L);
            }
        }
        return map;
    }

    /** Copies the values of source into target, all but the names ignored. */
    public static void copy(DynamicObject source, DynamicObject target, java.util.Set<String> ignore) {
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (!"id".equals(name) && (ignore == null || !ignore.contains(name))) {
                target.set(name, source.get(name));
            }
        }
    }

    public static void copy(DynamicObject source, DynamicObject target) {
        copy(source, target, null);
    }
}
