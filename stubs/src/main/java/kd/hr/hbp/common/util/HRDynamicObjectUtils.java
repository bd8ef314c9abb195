/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

public class HRDynamicObjectUtils {
    /** The row's values by property name; a reference also gives "name_id", the id it refers to (0 when empty). */
    /** Copies the values of the source's properties that the target's type also has. */
    public static void copy(DynamicObject source, DynamicObject target) {
        source.getDynamicObjectType().getProperties().stream().filter(property -> target.getDynamicObjectType().getProperties().containsKey(property.getName()))
                .forEach(property -> target.set(property.getName(), source.get(property.getName())));
    }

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
}
