/* Stand-in of the host platform, for running the module here. */
package kd.bos.report.plugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;

/** A report form plug-in: besides the form's events, the report's query and export events. */
public class AbstractReportFormPlugin extends AbstractFormPlugin {
    public void preOpenForm(PreOpenFormEventArgs evt) {
    }

    public void afterCreateNewData(EventObject evt) {
    }

    /** Whether the query may run. */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }

    /** Before the list's rows are exported; a plug-in may drop rows from the data. */
    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data,
            NumberFormatProvider numberFormatProvider) {
    }

    public ReportQueryParam getQueryParam() {
        return ((IReportView) getView()).getQueryParam();
    }
}
