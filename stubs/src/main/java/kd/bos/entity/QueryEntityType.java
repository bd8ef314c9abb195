/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.orm.query.QFilter;

import host.Host;
import host.Store;

/**
 * A query entity: its metadata's "joins" (alias: display name) and "select" (field alias: display
 * name). Its rows in the store hold references to the joined rows, so a select field is a dotted
 * path read through them; a reference reads as its id.
 */
public class QueryEntityType extends MainEntityType {
    private final Map<String, Object> joins;
    private final Map<String, Object> selects;

    public QueryEntityType(String name, Map<String, Object> joins, Map<String, Object> selects) {
        super(name);
        this.joins = joins;
        this.selects = selects;
    }

    public List<JoinEntity> getJoinEntitys() {
        List<JoinEntity> list = new ArrayList<>();
        joins.forEach((alias, displayName) -> list.add(new JoinEntity(alias, (String) displayName)));
        return list;
    }

    public List<QuerySelectField> getSelectFields() {
        List<QuerySelectField> list = new ArrayList<>();
        selects.forEach((alias, displayName) -> list.add(new QuerySelectField(alias, (String) displayName)));
        return list;
    }

    /** The rows that pass the filters, in the order given, from start, at most limit (all when negative). */
    public DataSet getQueryDataSet(String selectFields, QFilter[] filters, String orderBy, int start, int limit) {
        String[] aliases = selectFields.split(",");
        Field[] fields = new Field[aliases.length];
        for (int i = 0; i < aliases.length; i++) {
            fields[i] = new Field(aliases[i].trim());
        }
        DynamicObjectCollection rows = Host.current().store().query(getName(), filters);
        Store.sort(rows, orderBy);
        List<Object[]> values = new ArrayList<>();
        for (int i = start; i < rows.size() && (limit < 0 || i < start + limit); i++) {
            DynamicObject row = rows.get(i);
            Object[] value = new Object[fields.length];
            for (int j = 0; j < fields.length; j++) {
                Object field = row.get(fields[j].getAlias());
                value[j] = field instanceof DynamicObject ? ((DynamicObject) field).getPkValue()
                        : field instanceof ILocaleString ? ((ILocaleString) field).getLocaleValue() : field;
            }
            values.add(value);
        }
        return new DataSet(new RowMeta(fields), values);
    }
}
