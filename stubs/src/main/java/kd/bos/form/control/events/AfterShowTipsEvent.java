/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.control.events;

import java.util.EventObject;

/** A control's hover tip shows: the source is the control. */
public class AfterShowTipsEvent extends EventObject {
    public AfterShowTipsEvent(Object source) {
        super(source);
    }
}
