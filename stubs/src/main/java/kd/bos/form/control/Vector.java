/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.control;

/** An icon of a font. */
public class Vector extends Control {
    public void setFontClass(String fontClass) {
        state().put("fontClass", fontClass);
    }
}
