/* Stand-in of the host platform, for running the module here. */
package kd.bos.dataentity.entity;

/** A text in the current language. */
public interface ILocaleString {
    String getLocaleValue();
}
