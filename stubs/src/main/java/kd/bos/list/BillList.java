/* Stand-in of the host platform, for running the module here. */
package kd.bos.list;

import kd.bos.form.control.Control;

/** The grid of a list view. */
public class BillList extends Control {
    /** The rows shown selected. */
    public void putSelectedRows(kd.bos.entity.datamodel.ListSelectedRowCollection rows) {
        ((kd.bos.mvc.list.ListView) getView()).select(rows.stream().map(row -> row.getPrimaryKeyValue()).collect(java.util.stream.Collectors.toList()));
    }

    public String getEntityId() {
        return getView().getEntityId();
    }
}
