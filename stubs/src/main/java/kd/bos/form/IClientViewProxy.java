/* Stand-in of the host platform, for running the module here. */
package kd.bos.form;

/** Sends property values of controls straight to the client. */
public interface IClientViewProxy {
    void setFieldProperty(String key, String property, Object value);

    /** Sets a property of an entry or panel control, as of a field. */
    default void setEntryProperty(String key, String property, Object value) {
        setFieldProperty(key, property, value);
    }
}
