/* Stand-in of the host platform, for running the module here. */
package kd.bos.dataentity.entity;

/** A text in the current language; the stand-in has one language. */
public class LocaleString implements ILocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    public String toString() {
        return value;
    }
}
