/* Stand-in of the host platform, for running the module here. */
package kd.bos.dataentity.entity;

import java.util.BitSet;

/** Whether a row came from the database, and which of its properties the user changed (by ordinal). */
public class DataEntityState {
    private boolean fromDatabase;
    private final BitSet bizChanged = new BitSet();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setBizChanged(int ordinal, boolean changed) {
        bizChanged.set(ordinal, changed);
    }

    /** Sets the changed flags, 64 properties a long. */
    public void setBizChangeFlags(long[] flags) {
        bizChanged.clear();
        bizChanged.or(BitSet.valueOf(flags));
    }
}
