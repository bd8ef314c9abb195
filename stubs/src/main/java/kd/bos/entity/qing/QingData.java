/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.qing;

import java.util.List;
import java.util.Map;

/** Rows of chart data and the position of each column key in a row. */
public class QingData {
    private Map<String, Integer> dataindex;
    private List<Object[]> rows;

    public Map<String, Integer> getDataindex() {
        return dataindex;
    }

    public void setDataindex(Map<String, Integer> dataindex) {
        this.dataindex = dataindex;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public void setRows(List<Object[]> rows) {
        this.rows = rows;
    }
}
