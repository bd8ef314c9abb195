/* Stand-in of the host platform, for running the module here. */
package kd.bos.dataentity.entity;

/** The value of a multi-language text field; the stand-in has one language. */
public class OrmLocaleValue implements ILocaleString {
    private final String value;

    public OrmLocaleValue(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    public String toString() {
        return value;
    }
}
