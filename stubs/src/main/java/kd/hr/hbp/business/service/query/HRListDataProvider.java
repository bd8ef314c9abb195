/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.business.service.query;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.hr.hbp.formplugin.web.query.QueryListPlugin;

/** An HR list data provider: reads the store, then lets the list's query plug-ins edit each page. */
public class HRListDataProvider extends ListDataProvider {
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection data = super.getData(start, limit);
        for (AbstractFormPlugin plugin : getListView().plugins()) {
            if (plugin instanceof QueryListPlugin) {
                data = ((QueryListPlugin) plugin).multiEditData(data);
            }
        }
        return data;
    }
}
