/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
    private final Object[] urls;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    /** The key of the panel the files were uploaded to or removed from. */
    public String getCallbackKey() {
        return getSource() instanceof kd.bos.form.control.Control ? ((kd.bos.form.control.Control) getSource()).getKey() : null;
    }

    public Object[] getUrls() {
        return urls;
    }
}
