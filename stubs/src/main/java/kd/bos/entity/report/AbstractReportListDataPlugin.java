/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

/** The data plug-in a report list names: it gives the rows of a query and may change the columns. */
public abstract class AbstractReportListDataPlugin {
    private ReportQueryParam queryParam;

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj);

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        return columns;
    }
}
