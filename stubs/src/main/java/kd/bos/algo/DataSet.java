/* Stand-in of the host platform, for running the module here. */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

/** Rows read in one pass. */
public class DataSet implements Iterator<Row>, Iterable<Row> {
    private final RowMeta rowMeta;
    private final Iterator<Row> rows;

    public DataSet(RowMeta rowMeta, List<Row> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows.iterator();
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        return rows.next();
    }

    public Iterator<Row> iterator() {
        return this;
    }
}
