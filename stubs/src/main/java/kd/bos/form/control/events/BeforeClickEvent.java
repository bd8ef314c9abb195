/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.control.events;

import java.util.EventObject;

/** A control is about to be clicked; a listener may cancel it. */
public class BeforeClickEvent extends EventObject {
    private boolean cancel;

    public BeforeClickEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
