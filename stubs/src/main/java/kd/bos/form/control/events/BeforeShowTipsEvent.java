/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.control.events;

import java.util.EventObject;

/** A control's hover tip shows: the source is the control. */
public class BeforeShowTipsEvent extends EventObject {
    public BeforeShowTipsEvent(Object source) {
        super(source);
    }
}
