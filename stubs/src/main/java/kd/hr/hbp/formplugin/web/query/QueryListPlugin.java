/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.formplugin.web.query;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.plugin.AbstractListPlugin;

/** The HR base of list plug-ins over a query entity. */
public class QueryListPlugin extends AbstractListPlugin {
    /** The HR data providers hand each page of rows here before it shows. */
    public DynamicObjectCollection multiEditData(DynamicObjectCollection data) {
        return data;
    }
}
