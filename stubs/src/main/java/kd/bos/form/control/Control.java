/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.control;

import kd.bos.form.IFormView;

/** A control of a form, found by its key. */
public class Control {
    private String key;
    private IFormView view;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
