/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

/** The edit control of a field. */
public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        ((FormView) getView()).state(getKey()).put("mustInput", mustInput);
    }
}
