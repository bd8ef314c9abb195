/* Stand-in of the host platform, for running the module here. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /** A new empty row of the type. */
    public Object createInstance() {
        return new kd.bos.dataentity.entity.DynamicObject(this);
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public IDataEntityProperty getPrimaryKey() {
        return properties.get("id");
    }

    /** The name the type's rows are saved under, when it is not the type's own. */
    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    private String extendName;

    public void setName(String name) {
        this.name = name;
    }

    /** Adds a property at runtime (a field the form draws). */
    public void registerSimpleProperty(DynamicProperty property) {
        properties.removeIf(old -> old.getName().equals(property.getName()));
        property.setOrdinal(properties.size());
        properties.add(property);
    }

    public void registerComplexProperty(DynamicProperty property) {
        registerSimpleProperty(property);
    }
}
