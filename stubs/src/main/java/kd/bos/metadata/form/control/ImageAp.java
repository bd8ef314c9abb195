/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

/** An image drawn at runtime. */
public class ImageAp extends ControlAp {
    public ImageAp() {
        super("image");
    }

    public void setImageKey(String imageKey) {
        put("imageKey", imageKey);
    }
}
