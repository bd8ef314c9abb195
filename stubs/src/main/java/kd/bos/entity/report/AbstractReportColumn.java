/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.report;

/** A column of a report list. */
public abstract class AbstractReportColumn {
}
