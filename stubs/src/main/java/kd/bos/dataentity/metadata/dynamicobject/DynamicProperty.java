/* Stand-in of the host platform, for running the module here. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A property of an entity type, as its metadata file declares it. */
public class DynamicProperty implements IDataEntityProperty, Cloneable {
    private String name;
    private Object defaultValue;
    private int ordinal;
    private LocaleString displayName;

    private DynamicObjectType parent;

    /** The type that holds the property. */
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    public void setValueFast(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The property's position in its type. */
    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    /**
     * In this stub setValue only stores the value, as setValueFast does, and marks nothing changed
     * in the row's DataEntityState.
     */
    public void setValue(Object dataEntity, Object value) {
        setValueFast(dataEntity, value);
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
