/* Stand-in of the host platform, for running the module here. */
package kd.bos.dataentity.entity;

import java.util.Set;

/** A text in the current language; the stand-in has one language. */
public class LocaleString implements ILocaleString {
    private static final String LANGUAGE = "zh_CN";

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String toString() {
        return value;
    }

    public String getLocaleValue() {
        return value;
    }

    public Set<String> keySet() {
        return value == null ? Set.of() : Set.of(LANGUAGE);
    }

    public Object getOrDefault(Object language, Object defaultValue) {
        return value != null && LANGUAGE.equals(language) ? value : defaultValue;
    }
}
