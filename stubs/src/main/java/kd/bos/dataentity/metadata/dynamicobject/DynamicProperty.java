/* Stand-in of the host platform, for running the module here. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A property of an entity type, as its metadata file declares it. */
public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private Object defaultValue;

    public String getName() {
        return name;
    }

    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The value a new row holds until one is set. */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
