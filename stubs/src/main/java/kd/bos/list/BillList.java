/* Stand-in of the host platform, for running the module here. */
package kd.bos.list;

import kd.bos.form.control.Control;

/** The grid of a list view. */
public class BillList extends Control {
    public String getEntityId() {
        return getView().getEntityId();
    }
}
