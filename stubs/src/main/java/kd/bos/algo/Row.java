/* Stand-in of the host platform, for running the module here. */
package kd.bos.algo;

/** A row of a data set: its values in the order of the row meta. */
public class Row {
    private final RowMeta rowMeta;
    private final Object[] values;

    public Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        return values[rowMeta.indexOf(name)];
    }
}
