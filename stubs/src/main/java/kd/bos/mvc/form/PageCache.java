/* Stand-in of the host platform, for running the module here. */
package kd.bos.mvc.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private final Map<String, String> values = new LinkedHashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public Map<String, String> getAll() {
        return new LinkedHashMap<>(values);
    }

    public void batchRemove(java.util.List<String> keys) {
        keys.forEach(values::remove);
    }

    public Map<String, String> all() {
        return values;
    }
}
