/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The type of rows of an entity or an entry. */
public class EntityType extends DynamicObjectType {
    public EntityType() {
        super(null);
    }

    public EntityType(String name) {
        super(name);
    }
}
