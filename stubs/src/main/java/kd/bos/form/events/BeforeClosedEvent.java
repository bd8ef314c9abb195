/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.events;

import java.util.EventObject;

/** The form is about to close. */
public class BeforeClosedEvent extends EventObject {
    public BeforeClosedEvent(Object source) {
        super(source);
    }
}
