/* Stand-in of the host platform, for running the module here. */
package kd.bos.algo;

import java.io.Serializable;

/** Maps each row of a data set to the values of a new row of the result's columns. */
public abstract class MapFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
