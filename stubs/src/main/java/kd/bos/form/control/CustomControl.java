/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

/** A control drawn by the client from the data the server gives it. */
public class CustomControl extends Control {
    public void setData(Object data) {
        ((FormView) getView()).state(getKey()).put("data", data);
    }
}
