/* Stand-in of the host platform, for running the module here. */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;

import host.Host;

public class BusinessDataReader {
    /** Fills each reference whose id was set through its ref-id property with the referred row. */
    public static void loadRefence(DynamicObject[] objects, DynamicObjectType type) {
        for (DynamicObject object : objects) {
            for (IDataEntityProperty property : type.getProperties()) {
                if (property instanceof BasedataProp) {
                    BasedataProp basedata = (BasedataProp) property;
                    Object id = object.get(basedata.getRefIdProp().getName());
                    object.set(basedata.getName(), id == null ? null : Host.current().store().load(basedata.getBaseEntityId(), id));
                }
            }
        }
    }
}
