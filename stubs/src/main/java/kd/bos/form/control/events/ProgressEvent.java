/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.control.events;

import java.util.EventObject;

/** A tick of a progress control the client runs. */
public class ProgressEvent extends EventObject {
    public ProgressEvent(Object source) {
        super(source);
    }
}
