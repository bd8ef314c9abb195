/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The type of an entity's rows, as its metadata file declares it. */
public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The fields by name. */
    public DataEntityPropertyCollection getAllFields() {
        return getProperties();
    }
}
