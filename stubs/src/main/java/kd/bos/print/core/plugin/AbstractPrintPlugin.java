/* Stand-in of the host platform, for running the module here. */
package kd.bos.print.core.plugin;

import java.util.Map;

import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

/** A print plug-in: the print engine calls these as it loads the template's data sources. */
public class AbstractPrintPlugin {
    public void setExtParam(Map<String, Object> extParam) {
    }

    public void afterLoadData(AfterLoadDataEvent evt) {
    }

    public void loadCustomData(CustomDataLoadEvent evt) {
    }
}
