/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.metadata.form.ControlAp;

/** An icon of a font. */
public class VectorAp extends ControlAp {
    public void setfontClass(String fontClass) {
        set("fontClass", fontClass);
    }

    protected Control newControl() {
        return new Vector();
    }
}
