/* Stand-in of the host platform, for running the module here. */
package kd.bos.algo;

/** The columns of a data set's rows, in order. */
public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int index) {
        return fields[index];
    }

    /** The position of the column with the alias, or -1. */
    public int getFieldIndex(String alias) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getAlias().equals(alias)) {
                return i;
            }
        }
        return -1;
    }
}
