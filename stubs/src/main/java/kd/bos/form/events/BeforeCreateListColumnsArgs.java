/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {
    private final List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<? extends IListColumn> listColumns) {
        super(source);
        this.listColumns = new ArrayList<>(listColumns);
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    /** The column of that field key, or null. */
    public IListColumn getListColumn(String listFieldKey) {
        return listColumns.stream().filter(column -> column.getListFieldKey().equals(listFieldKey)).findFirst().orElse(null);
    }
}
