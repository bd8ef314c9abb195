/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.metadata.form.ControlAp;

public class ImageAp extends ControlAp {
    public void setImageKey(String imageKey) {
        set("imageKey", imageKey);
    }

    protected Control newControl() {
        return new Image();
    }
}
