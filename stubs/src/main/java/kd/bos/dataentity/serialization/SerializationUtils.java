/* Stand-in of the host platform, for running the module here. */
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

import host.Plain;

public class SerializationUtils {
    public static String toJsonString(Object value) {
        return JSON.toJSONString(Plain.of(value));
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<?> type) {
        return (List<T>) JSON.parseArray(json, type);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
