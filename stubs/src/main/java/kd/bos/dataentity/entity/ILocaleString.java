/* Stand-in of the host platform, for running the module here. */
package kd.bos.dataentity.entity;

/** A text in several languages. */
public interface ILocaleString {
    String getLocaleValue_en();

    String getLocaleValue_zh_CN();

    String getLocaleValue_zh_TW();

    /** The text in the current language. */
    default String getLocaleValue() {
        return getLocaleValue_zh_CN();
    }
}
