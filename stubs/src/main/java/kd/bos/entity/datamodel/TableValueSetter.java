/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

/** Values of new entry rows: the fields, then one value array per row in the fields' order. */
public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public void addField(String field) {
        fields.add(field);
    }

    public void addRow(Object[] values) {
        rows.add(values);
    }

    public List<String> getFields() {
        return fields;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
