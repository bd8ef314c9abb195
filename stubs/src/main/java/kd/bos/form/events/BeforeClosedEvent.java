/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.events;

import java.util.EventObject;

/** Before a form closes; a plug-in may cancel it. */
public class BeforeClosedEvent extends EventObject {
    private boolean cancel;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
