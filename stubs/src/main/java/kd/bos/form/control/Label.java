/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

/** A label: its text shows in the view; a drawn one may be bound to an operation key. */
public class Label extends Control {
    private String operationKey;

    public void setText(String text) {
        ((FormView) getView()).state(getKey()).put("text", text);
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }
}
