/* Stand-in of the host platform, for running the module here. */
package kd.bos.print.core.plugin.event;

import java.util.List;

import kd.bos.print.core.data.DataRowSet;

/** A data source of the print template was loaded; a plug-in may replace its rows. */
public class AfterLoadDataEvent {
    private final DataSource dataSource;
    private List<DataRowSet> dataRowSets;

    public AfterLoadDataEvent(String dsName, List<DataRowSet> dataRowSets) {
        this.dataSource = new DataSource(dsName);
        this.dataRowSets = dataRowSets;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public List<DataRowSet> getDataRowSets() {
        return dataRowSets;
    }

    public void setDataRowSets(List<DataRowSet> dataRowSets) {
        this.dataRowSets = dataRowSets;
    }

    public static class DataSource {
        private final String dsName;

        DataSource(String dsName) {
            this.dsName = dsName;
        }

        public String getDsName() {
            return dsName;
        }
    }
}
