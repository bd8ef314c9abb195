/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.control;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The grid of an entry: the rows a user selected and the row operations hidden. */
public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int[] rows) {
        selectRows = rows;
    }

    public void hideOperateItems(String operationColumnKey, int row, List<String> operateItems) {
        ((Map<String, Object>) state().computeIfAbsent("hiddenOperateItems", key -> new LinkedHashMap<>()))
                .put(operationColumnKey + "[" + row + "]", operateItems);
    }
}
