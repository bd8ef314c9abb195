/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

import host.Host;

/**
 * Reads one entity of the run's store. query, queryOne and loadSingle give whole rows, references
 * as the referred rows; an original query row holds just the selected fields under their names.
 */
public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return Host.current().store().query(entityName, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject loadSingle(Object pk) {
        return Host.current().store().load(entityName, pk);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        String[] fields = selectFields.split(",");
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
            DynamicProperty property = new DynamicProperty();
            property.setName(fields[i]);
            type.getProperties().add(property);
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject source : Host.current().store().query(entityName, filters)) {
            DynamicObject row = new DynamicObject(type);
            for (String field : fields) {
                Object value = source.get(field);
                row.set(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            result.add(row);
        }
        return result;
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        DynamicObject[] rows = query(selectFields, new QFilter[] { filter });
        return rows.length == 0 ? null : rows[0];
    }

    /** A new row of the entity, not stored; its type is the entity's (a query entity's for a query entity). */
    public DynamicObject generateEmptyDynamicObject() {
        return Host.current().store().newObject(entityName);
    }

    public void deleteOne(Object pk) {
        Host.current().store().delete(entityName, pk);
    }
}
