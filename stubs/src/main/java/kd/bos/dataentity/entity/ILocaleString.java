/* Stand-in of the host platform, for running the module here. */
package kd.bos.dataentity.entity;

import java.util.Set;

/** A text per language. */
public interface ILocaleString {
    String getLocaleValue();

    Set<String> keySet();

    Object getOrDefault(Object language, Object defaultValue);
}
