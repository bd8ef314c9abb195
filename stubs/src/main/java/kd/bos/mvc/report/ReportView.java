/* Stand-in of the host platform, for running the module here. */
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.report.IReportView;

/** The view of a report form: its filter model, the query last run, and the columns and rows of its list. */
public class ReportView extends FormView implements IReportView {
    private final List<AbstractReportColumn> columns = new ArrayList<>();
    private final List<Map<String, Object>> rows = new ArrayList<>();
    private ReportQueryParam queryParam;

    public ReportView(FormShowParameter formShowParameter) {
        super(formShowParameter);
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public List<AbstractReportColumn> columns() {
        return columns;
    }

    public List<Map<String, Object>> rows() {
        return rows;
    }
}
