/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The type of an entity's rows, as its metadata file declares it. */
public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The fields by name, those of the entries too. */
    public java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> getAllFields() {
        java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> fields = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : getProperties()) {
            fields.put(property.getName(), property);
            if (property instanceof kd.bos.entity.property.EntryProp) {
                ((kd.bos.entity.property.EntryProp) property).getItemType().getProperties().forEach(field -> fields.put(field.getName(), field));
            }
        }
        return fields;
    }
}
