/* Stand-in of the host platform, for running the module here. */
package kd.bos.filter;

import java.util.List;

import kd.bos.form.field.ComboItem;

/** A base data column of the filter panel, picked from a drop-down. */
public class SchemeBaseDataFilterColumn extends FilterColumn {
    public SchemeBaseDataFilterColumn(String fieldName) {
        super(fieldName);
    }

    public void setComboItems(List<ComboItem> comboItems) {
        state.put("comboItems", comboItems);
    }
}
