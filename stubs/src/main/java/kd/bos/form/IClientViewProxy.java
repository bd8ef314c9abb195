/* Stand-in of the host platform, for running the module here. */
package kd.bos.form;

/** Sends property values of controls straight to the client. */
public interface IClientViewProxy {
    void setFieldProperty(String key, String property, Object value);

    /** Sends an action to the client (such as setVisible with its "keys" and "visible"), kept as a state of the view. */
    default void addAction(String action, java.util.Map<String, Object> params) {
        setFieldProperty(action, String.valueOf(params.get("keys") instanceof Object[] ? java.util.Arrays.asList((Object[]) params.get("keys")) : params.get("keys")),
                params);
    }

    /** Sets a property of an entry or panel control, as of a field. */
    default void setEntryProperty(String key, String property, Object value) {
        setFieldProperty(key, property, value);
    }
}
