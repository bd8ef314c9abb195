/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

/** A report query: the filter, the custom parameters the form hands to the list's data plug-in, and the batch info. */
public class ReportQueryParam {
    private final FilterInfo filter;
    private final ReportBatchQueryInfo batchInfo = new ReportBatchQueryInfo();
    private Map<String, Object> customParam = new LinkedHashMap<>();

    public ReportQueryParam(FilterInfo filter) {
        this.filter = filter;
    }

    public FilterInfo getFilter() {
        return filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public ReportBatchQueryInfo byBatchInfo() {
        return batchInfo;
    }
}
