/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

/** An icon of the icon font: its font class shows in the view. */
public class Vector extends Control {
    public void setFontClass(String fontClass) {
        ((FormView) getView()).state(getKey()).put("fontClass", fontClass);
    }
}
