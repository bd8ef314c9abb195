/* Stand-in of the host platform, for running the module here. */
package kd.bos.form;

import java.util.Map;

/** Sends property values of controls straight to the client. */
public interface IClientViewProxy {
    void setFieldProperty(String key, String property, Object value);

    /** A raw client action; "setVisible" ({"keys": [..], "visible": b}) sets the visibility of its keys. */
    default void addAction(String action, Object param) {
        if ("setVisible".equals(action)) {
            Map<String, Object> args = (Map<String, Object>) param;
            for (String key : (String[]) args.get("keys")) {
                setFieldProperty(key, "visible", args.get("visible"));
            }
        }
    }

    /** Sets a property of an entry or panel control, as of a field. */
    default void setEntryProperty(String key, String property, Object value) {
        setFieldProperty(key, property, value);
    }
}
