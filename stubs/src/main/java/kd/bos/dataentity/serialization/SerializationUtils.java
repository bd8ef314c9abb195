/* Stand-in of the host platform, for running the module here. */
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import host.Plain;

public class SerializationUtils {
    public static String toJsonString(Object value) {
        return JSON.toJSONString(Plain.of(value));
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<?> type) {
        if (type == Map.class) {
            return (List<T>) plain(JSON.parse(json, Feature.OrderedField));
        }
        return (List<T>) JSON.parseArray(json, type);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        if (type == Map.class || type == List.class) {
            return type.cast(plain(JSON.parse(json, Feature.OrderedField)));
        }
        return JSON.parseObject(json, type);
    }

    /** Objects and arrays as the platform's reader gives them: LinkedHashMap and ArrayList. */
    private static Object plain(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> map.put(String.valueOf(key), plain(item)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(item -> list.add(plain(item)));
            return list;
        }
        return value;
    }
}
