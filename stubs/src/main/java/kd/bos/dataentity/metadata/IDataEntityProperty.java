/* Stand-in of the host platform, for running the module here. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {
    String getName();

    default kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getParent() {
        return null;
    }

    /** The property's place among its type's properties. */
    int getOrdinal();

    /** The field's caption, as its metadata names it; null when it names none. */
    Object getValue(Object dataEntity);

    void setValueFast(Object dataEntity, Object value);
    LocaleString getDisplayName();

    default boolean getReadOnly() {
        return false;
    }

    /** The type of the property's values: a reference's is DynamicObject. */
    default Class<?> getPropertyType() {
        return Object.class;
    }

}
