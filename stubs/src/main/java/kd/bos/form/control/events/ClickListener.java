/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.control.events;

import java.util.EventObject;

/** Told when a control is clicked; beforeClick may cancel the click. */
public interface ClickListener {
    void beforeClick(BeforeClickEvent evt);

    void click(EventObject evt);
}
