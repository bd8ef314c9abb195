/* Stand-in of the host platform, for running the module here. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Whether a row came from the database, and which of its properties a user changed since it was loaded or last marked unchanged. */
public class DataEntityState {
    private final List<IDataEntityProperty> bizChangedProperties = new ArrayList<>();
    private final BitSet bizChangedOrdinals = new BitSet();
    private boolean fromDatabase;

    public List<IDataEntityProperty> getBizChangedProperties() {
        return bizChangedProperties;
    }

    public void setBizChanged(IDataEntityProperty property) {
        if (!bizChangedProperties.contains(property)) {
            bizChangedProperties.add(property);
        }
    }

    /** Marks every property unchanged. */
    public void clearBizChanged() {
        bizChangedProperties.clear();
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /** Marks the property of that ordinal changed or not, as the row's type orders its properties. */
    public void setBizChanged(int ordinal, boolean changed) {
        bizChangedOrdinals.set(ordinal, changed);
    }

    /** The changed flags, 64 properties a long. */
    public long[] getBizChangeFlags() {
        return bizChangedOrdinals.toLongArray();
    }

    /** Sets the changed flags, 64 properties a long. */
    public void setBizChangeFlags(long[] flags) {
        bizChangedOrdinals.clear();
        bizChangedOrdinals.or(BitSet.valueOf(flags));
    }
}
