/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.report;

/** How many rows the last query of a report list gave. */
public class ReportBatchQueryInfo {
    private int maxRowCountCached;

    public int getMaxRowCountCached() {
        return maxRowCountCached;
    }

    public void setMaxRowCountCached(int maxRowCountCached) {
        this.maxRowCountCached = maxRowCountCached;
    }
}
