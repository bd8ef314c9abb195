/* Stand-in of the host platform, for running the module here. */
package kd.bos.dataentity.entity;

/** The value of a multi-language text field: a text per language, each under its own key. */
public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue(String value) {
        super(value);
    }
}
