/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.form.control;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

/** An attachment panel drawn at runtime. */
public class AttachmentPanelAp extends ControlAp<AttachmentPanelAp> {
    public void setAttachmentFileSource(String source) {
        set("attachmentFileSource", source);
    }

    public void setMaxAtmCount(int maxAtmCount) {
        set("maxAtmCount", maxAtmCount);
    }

    public void setMaxAtmSize(int maxAtmSize) {
        set("maxAtmSize", maxAtmSize);
    }

    protected String type() {
        return "attachmentpanel";
    }

    protected Control newControl() {
        return new AttachmentPanel();
    }
}
