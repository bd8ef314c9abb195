/* Stand-in of the host platform, for running the module here. */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A text per language; the stand-in's current language is zh_CN. As JSON it is its texts by language. */
public class LocaleString implements ILocaleString, com.alibaba.fastjson.JSONAware {
    private static final String LANGUAGE = "zh_CN";

    private final Map<String, String> values = new LinkedHashMap<>();

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue_zh_CN(value);
    }

    /**
     * In this stub the text is always the zh_CN one, with no fallback to another language, whereas
     * the platform reads the language of the current request.
     */
    public String getLocaleValue() {
        return values.get(LANGUAGE);
    }

    public String getLocaleValue_en() {
        return values.get("en");
    }

    public void setLocaleValue_en(String value) {
        put("en", value);
    }

    public String getLocaleValue_zh_CN() {
        return values.get(LANGUAGE);
    }

    public void setLocaleValue_zh_CN(String value) {
        put(LANGUAGE, value);
    }

    public String getLocaleValue_zh_TW() {
        return values.get("zh_TW");
    }

    public void setLocaleValue_zh_TW(String value) {
        put("zh_TW", value);
    }

    private void put(String language, String value) {
        if (value == null) {
            values.remove(language);
        } else {
            values.put(language, value);
        }
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    public Set<Map.Entry<String, String>> entrySet() {
        return values.entrySet();
    }

    public String get(Object language) {
        return values.get(language);
    }

    public void setItem(String language, String value) {
        put(language, value);
    }

    public void clear() {
        values.clear();
    }

    public Object getOrDefault(Object language, Object defaultValue) {
        return values.getOrDefault(language, (String) defaultValue);
    }

    public String toString() {
        return getLocaleValue();
    }

    /** A text from its values by language, as a map of a serialized text gives them ("zh_CN" or "localeValue_zh_CN"). */
    public static LocaleString fromMap(Map<?, ?> map) {
        LocaleString text = new LocaleString();
        if (map != null) {
            map.forEach((language, value) -> {
                String key = String.valueOf(language);
                if (key.startsWith("localeValue_")) {
                    text.put(key.substring("localeValue_".length()), value == null ? null : String.valueOf(value));
                } else if (!"localeValue".equals(key)) {
                    text.put(key, value == null ? null : String.valueOf(value));
                }
            });
        }
        return text;
    }

    public String toJSONString() {
        return com.alibaba.fastjson.JSON.toJSONString(values);
    }
}
