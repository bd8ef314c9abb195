/* Stand-in of the host platform, for running the module here. */
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;

/** The model of a report list: the query it last ran. */
public abstract class AbstractReportListModel {
    private ReportQueryParam reportQueryParam;

    public ReportQueryParam getReportQueryParam() {
        return reportQueryParam;
    }

    public void setReportQueryParam(ReportQueryParam reportQueryParam) {
        this.reportQueryParam = reportQueryParam;
    }
}
