/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;

/** The grid of an entry: a click on a cell tells the listeners its row and field. */
public class EntryGrid extends Control {
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    /** A user clicks the cell. */
    public void cellClick(int row, String fieldKey) {
        CellClickEvent event = new CellClickEvent(this, row, fieldKey);
        cellClickListeners.forEach(listener -> listener.cellClick(event));
    }
}
