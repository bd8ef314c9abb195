/* Stand-in of the host platform, for running the module here. */
package kd.bos.dataentity.entity;

import java.util.Set;

/** A text per language. */
public interface ILocaleString {
    String getLocaleValue();

    String getLocaleValue_en();

    String getLocaleValue_zh_CN();

    String getLocaleValue_zh_TW();

    Set<String> keySet();

    default int size() {
        return keySet().size();
    }

    /** Each language with its text. */
    Set<java.util.Map.Entry<String, String>> entrySet();

    Object getOrDefault(Object language, Object defaultValue);
}
