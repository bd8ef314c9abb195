/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.events;

import java.util.EventObject;

/** The client calls back a name the form asked it to call back. */
public class ClientCallBackEvent extends EventObject {
    private final String name;

    public ClientCallBackEvent(Object source, String name) {
        super(source);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
