/* Stand-in of the host platform, for running the module here. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/** Rows read in order, once; map gives a new data set of the mapped rows. */
public class DataSet {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int next;

    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        return new Row(rowMeta, rows.get(next++));
    }

    public DataSet map(MapFunction function) {
        List<Object[]> mapped = new ArrayList<>();
        while (hasNext()) {
            mapped.add(function.map(next()));
        }
        return new DataSet(function.getResultRowMeta(), mapped);
    }

    /** Lets go of the rows. */
    public void close() {
        next = rows.size();
    }
}
