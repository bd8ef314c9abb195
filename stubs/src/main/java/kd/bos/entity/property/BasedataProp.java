/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A reference to a row of another entity, held as that row. */
public class BasedataProp extends FieldProp {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The property that holds the referred row's id before the row is loaded. */
    public DynamicProperty getRefIdProp() {
        DynamicProperty refId = new DynamicProperty();
        refId.setName(getName() + "_id");
        return refId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    private Object complexType;
    private String alias;

    public void setComplexType(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    public void setRefIdProp(DynamicProperty refIdProp) {
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public Class<?> getPropertyType() {
        return kd.bos.dataentity.entity.DynamicObject.class;
    }
}
