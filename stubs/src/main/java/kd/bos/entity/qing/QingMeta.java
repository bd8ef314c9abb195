/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.List;

/** The columns of chart data. */
public class QingMeta {
    private final List<Field> columns = new ArrayList<>();

    public void addColumn(Field column) {
        columns.add(column);
    }

    public List<Field> getColumns() {
        return columns;
    }
}
