/* Stand-in of the host platform, for running the module here. */
package kd.bos.dataentity.entity;

/** The value of a multi-language text field. */
public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue(String value) {
        super(value);
    }

    /** Sets the text of a language. */
    public void setItem(String language, String text) {
        if ("en".equals(language)) {
            setLocaleValue_en(text);
        } else if ("zh_TW".equals(language)) {
            setLocaleValue_zh_TW(text);
        } else {
            setLocaleValue_zh_CN(text);
        }
    }
}
