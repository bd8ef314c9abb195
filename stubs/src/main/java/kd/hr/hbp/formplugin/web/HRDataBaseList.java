/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.formplugin.web;

import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;

/** The HR base of list plug-ins. */
public class HRDataBaseList extends AbstractListPlugin {
    /** The primary key of the row that has the focus. */
    public Object getFocusRowPkId() {
        return ((IListView) getView()).getFocusRowPkId();
    }
}
