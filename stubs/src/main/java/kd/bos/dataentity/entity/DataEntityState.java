/* Stand-in of the host platform, for running the module here. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Which properties of a row a user changed since it was loaded or last marked unchanged. */
public class DataEntityState {
    private final List<IDataEntityProperty> bizChangedProperties = new ArrayList<>();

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
}
