/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.formplugin.web.export;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.mvc.list.ListView;
import kd.hr.hbp.formplugin.web.query.QueryListPlugin;

/** The HR base of list plug-ins that export rows of several entities. */
public class HRMultiEntityExportPlugin extends QueryListPlugin {
    /** The list's current filters, as text, for the export. */
    protected List<String> getQFilterStr() {
        return ((List<?>) ((ListView) getView()).listState().get("filters")).stream().map(String::valueOf).collect(Collectors.toList());
    }
}
