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

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query(null, filters);
    }

    public DynamicObject[] loadDynamicObjectArray(String entityName, QFilter[] filters) {
        return new HRBaseServiceHelper(entityName).query(null, filters);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return Host.current().store().newObject(entityName);
    }

    public DynamicObject loadSingle(Object pk) {
        return Host.current().store().load(entityName, pk);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(selectFields, query(selectFields, filters, orderBy));
    }

    /** How many rows of the entity pass the filters. */
    public int count(String entityName, QFilter[] filters) {
        return Host.current().store().query(entityName, filters).size();
    }

    /** The first row the filters find in that order; null when none. */
    public DynamicObject queryOne(String selectFields, QFilter[] filters, String orderBy) {
        DynamicObject[] rows = query(selectFields, filters, orderBy);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] rows = query(selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    /** Original rows of the selected fields; "field alias" names a field's column. */
    public DynamicObjectCollection queryColl(String selectFields, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(selectFields, filters, orderBy);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, query(selectFields, filters));
    }

    /** The selected fields of the rows, in their order (sorted before they are projected, as a database does). */
    private DynamicObjectCollection queryOriginalCollection(String selectFields, DynamicObject[] sources) {
        String[] fields = selectFields.split(",");
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
            DynamicProperty property = new DynamicProperty();
            String[] nameAndAlias = fields[i].split("\\s+");
            property.setName(nameAndAlias[nameAndAlias.length - 1]);
            type.getProperties().add(property);
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject source : sources) {
            DynamicObject row = new DynamicObject(type);
            for (String field : fields) {
                String[] nameAndAlias = field.split("\\s+");
                Object value = source.get(nameAndAlias[0]);
                row.set(nameAndAlias[nameAndAlias.length - 1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            result.add(row);
        }
        return result;
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return queryOne(selectFields, new QFilter[] { filter });
    }


    public void deleteOne(Object pk) {
        Host.current().store().delete(entityName, pk);
    }

    /** Whole rows sorted by the order-by text. */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = Host.current().store().query(entityName, filters);
        host.Store.sort(rows, orderBy);
        return rows.toArray(new DynamicObject[0]);
    }

    /** The first rows, at most top of them, sorted by the order-by text. */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObject[] rows = query(selectFields, filters, orderBy);
        return java.util.Arrays.copyOf(rows, Math.min(top, rows.length));
    }

    public DynamicObject queryOne(Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return loadSingle(pk);
    }

    /** The first row the filters find, with the fields selected; null when none. */
    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        DynamicObject[] rows = queryOriginalArray(selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters).toArray(new DynamicObject[0]);
    }

    /** Deletes the rows that pass the filters; gives how many. */
    public int deleteByFilter(QFilter[] filters) {
        DynamicObject[] rows = query("id", filters);
        for (DynamicObject row : rows) {
            Host.current().store().delete(entityName, row.getPkValue());
        }
        return rows.length;
    }

    /** Deletes the rows of the pks. */
    public void delete(Object[] pks) {
        for (Object pk : pks) {
            Host.current().store().delete(entityName, pk);
        }
    }

    /** Writes each row: an insert when it is new, else an update. */
    public void save(DynamicObjectCollection rows) {
        rows.forEach(row -> Host.current().store().save(row));
    }

    /** Writes the row: an insert when it is new, else an update. */
    public void saveOne(DynamicObject object) {
        Host.current().store().save(object);
    }

    /** Writes the row: an insert when it is new, else an update. */
    public void updateOne(DynamicObject object) {
        Host.current().store().save(object);
    }

    public String getEntityName() {
        return entityName;
    }

    /** The first row the filters find, null when none. */
    public DynamicObject loadDynamicObject(QFilter... filters) {
        DynamicObject[] rows = loadDynamicObjectArray(filters);
        return rows.length == 0 ? null : rows[0];
    }

    /** The first original row of the selected fields that passes the filter, or null. */
    public DynamicObject queryOriginalOne(String selectFields, QFilter filter) {
        DynamicObjectCollection rows = queryOriginalCollection(selectFields, new QFilter[] { filter });
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Writes the row as it is. */
    public void updateDataOne(DynamicObject object) {
        Host.current().store().save(object);
    }
}
