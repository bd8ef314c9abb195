/* Stand-in of the host platform, for running the module here. */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

import host.Host;
import host.Store;

/** Ids for new rows, and queries of the run's store into data sets: the selected fields of the rows that pass, a reference as its id. */
public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return Host.current().store().genLongId();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId(entityName);
        }
        return ids;
    }

    /**
     * In this stub algoKey is ignored, and the filters are tested in memory over all the store's
     * rows before sorting and paging, whereas the platform's ORM runs the query against the
     * database.
     */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int start, int limit) {
        List<Field> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            fields.add(new Field(field.trim()));
        }
        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
        DynamicObjectCollection objects = Host.current().store().query(entityName, filters);
        Store.sort(objects, orderBy);
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject object : objects.subList(Math.min(start, objects.size()), Math.min(start + limit, objects.size()))) {
            Object[] values = new Object[fields.size()];
            for (int i = 0; i < values.length; i++) {
                Object value = object.get(fields.get(i).getName());
                values[i] = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            }
            rows.add(values);
        }
        return new DataSet(rowMeta, rows);
    }
}
