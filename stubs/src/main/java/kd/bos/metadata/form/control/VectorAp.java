/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

/** An icon of the icon font drawn at runtime. */
public class VectorAp extends ControlAp {
    public VectorAp() {
        super("vector");
    }

    public void setfontClass(String fontClass) {
        put("fontClass", fontClass);
    }
}
