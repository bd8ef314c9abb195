/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/** The type of an entity's rows, as its metadata file declares it. */
public class MainEntityType extends DynamicObjectType implements Cloneable {
    public MainEntityType(String name) {
        super(name);
    }

    /** The fields by name, those of the entries included. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            fields.put(property.getName(), property);
            if (property instanceof EntryProp) {
                ((EntryProp) property).getItemType().getProperties().forEach(field -> fields.put(field.getName(), field));
            }
        }
        return fields;
    }

    /** A copy with the same properties, to which a form adds its runtime ones. */
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName());
        copy.getProperties().addAll(getProperties());
        return copy;
    }

    public void registerCollectionProperty(EntryProp entryProp) {
        registerSimpleProperty(entryProp);
    }

    /** The entries by name. */
    public Map<String, DynamicObjectType> getAllEntities() {
        Map<String, DynamicObjectType> entities = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            if (property instanceof EntryProp) {
                entities.put(property.getName(), ((EntryProp) property).getItemType());
            }
        }
        return entities;
    }
}
