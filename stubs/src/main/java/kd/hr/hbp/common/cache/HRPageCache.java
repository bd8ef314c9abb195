/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.common.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

import host.Plain;

/** A view's page cache holding values as JSON: a text as it is, a row as its values; a map reads back as linked maps. */
public class HRPageCache {
    private final IPageCache pageCache;

    public HRPageCache(IFormView view) {
        this.pageCache = view.getPageCache();
    }

    public void put(String key, Object value) {
        pageCache.put(key, value instanceof String ? (String) value : JSON.toJSONString(Plain.of(value)));
    }

    public <T> T get(String key, Class<T> type) {
        String text = pageCache.get(key);
        if (text == null || type == String.class) {
            return (T) text;
        }
        return Map.class == type ? (T) linked(JSON.parse(text, Feature.OrderedField)) : JSON.parseObject(text, type);
    }

    public void remove(String key) {
        pageCache.remove(key);
    }

    private static Object linked(Object parsed) {
        if (parsed instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((JSONObject) parsed).forEach((key, value) -> map.put(key, linked(value)));
            return map;
        }
        if (parsed instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            ((JSONArray) parsed).forEach(value -> list.add(linked(value)));
            return list;
        }
        return parsed;
    }
}
