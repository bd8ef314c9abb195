/* Stand-in of the host platform, for running the module here. */
package kd.bos.list;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.list.column.AbstractColumnDesc;

/** A column of a list, as the list's metadata declares it; a plug-in may pin or show it. */
public class ListColumn extends AbstractColumnDesc implements IListColumn {
    private final String listFieldKey;
    private final Map<String, Object> state = new LinkedHashMap<>();

    public ListColumn(String listFieldKey) {
        super(listFieldKey);
        this.listFieldKey = listFieldKey;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setFixed(boolean fixed) {
        state.put("fixed", fixed);
    }

    public void setVisible(int visible) {
        state.put("visible", visible);
    }

    public Map<String, Object> state() {
        return state;
    }
}
