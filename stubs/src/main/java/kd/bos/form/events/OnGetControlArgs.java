/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.events;

import kd.bos.form.control.Control;

/** The view asks the plug-ins for a control it does not declare, such as one drawn at runtime. */
public class OnGetControlArgs {
    private final String key;
    private Control control;

    public OnGetControlArgs(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public Control getControl() {
        return control;
    }

    public void setControl(Control control) {
        this.control = control;
    }
}
