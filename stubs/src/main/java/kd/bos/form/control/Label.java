/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.form.FormView;

/** A text on the form; it may be clicked. */
public class Label extends Control {
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public void setText(String text) {
        ((FormView) getView()).state(getKey()).put("text", text);
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** A user clicks the label: its listeners are told; false when it has none. */
    public boolean click() {
        EventObject event = new EventObject(this);
        clickListeners.forEach(listener -> listener.click(event));
        return !clickListeners.isEmpty();
    }
}
