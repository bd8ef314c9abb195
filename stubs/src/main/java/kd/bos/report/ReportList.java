/* Stand-in of the host platform, for running the module here. */
package kd.bos.report;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.Control;

/** The list of a report form: its model and its entry state (the rows a user selected, "selRows"). */
public class ReportList extends Control {
    private final AbstractReportListModel reportModel = new AbstractReportListModel() {
    };
    private final Map<String, Object> entryState = new LinkedHashMap<>();

    public AbstractReportListModel getReportModel() {
        return reportModel;
    }

    public Map<String, Object> getEntryState() {
        return entryState;
    }

    public void setHasSettingRow(boolean hasSettingRow) {
        state().put("hasSettingRow", hasSettingRow);
    }
}
