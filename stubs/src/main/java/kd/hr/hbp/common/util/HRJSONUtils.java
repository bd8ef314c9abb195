/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.common.util;

import java.math.BigDecimal;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class HRJSONUtils {
    /** A parameter as a long: a number or a numeric text; null when empty. */
    public static Long getLongValOfCustomParam(Object value) {
        if (value == null || "".equals(value)) {
            return null;
        }
        return new BigDecimal(value.toString()).longValue();
    }

    /** A JSON object, given as its text or as a map, as a map; null stays null. */
    public static Map<String, Object> convertJSONObjectToMap(Object json) {
        if (json == null || json instanceof Map) {
            return (Map<String, Object>) json;
        }
        return JSON.parseObject(json.toString());
    }
}
