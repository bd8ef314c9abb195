/* Stand-in of the host platform, for running the module here. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/** A row of a data set: its values by position or by column alias (null for an unknown alias). */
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

    public Object get(String alias) {
        int index = rowMeta.getFieldIndex(alias);
        return index < 0 ? null : values[index];
    }

    public Long getLong(String alias) {
        Object value = get(alias);
        return value == null || "".equals(value) ? null : Long.valueOf(new BigDecimal(value.toString()).longValue());
    }

    public Date getDate(String alias) {
        return (Date) get(alias);
    }
}
