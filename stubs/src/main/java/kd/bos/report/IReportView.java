/* Stand-in of the host platform, for running the module here. */
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;

/** The view of a report form. */
public interface IReportView extends IFormView {
    ReportQueryParam getQueryParam();
}
