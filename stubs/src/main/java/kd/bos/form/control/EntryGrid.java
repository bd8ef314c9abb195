/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;

/**
 * The grid of an entry: its columns are packed through the listeners; a click on a cell tells its
 * row and field; it keeps the rows a user selected and the row operations hidden.
 */
public class EntryGrid extends Control {
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public List<PackageDataListener> getPackageDataListeners() {
        return packageDataListeners;
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    /** A user clicks the cell. */
    public void cellClick(int row, String fieldKey) {
        CellClickEvent event = new CellClickEvent(this, row, fieldKey);
        cellClickListeners.forEach(listener -> listener.cellClick(event));
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int[] rows) {
        selectRows = rows;
        if (rows.length > 0) {
            ((kd.bos.mvc.form.FormDataModel) getView().getModel()).setEntryCurrentRowIndex(getKey(), rows[0]);
        }
    }

    /** Selects the rows; the focused one becomes the entry's current row, whose sub-entries show. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows;
        ((kd.bos.mvc.form.FormDataModel) getView().getModel()).setEntryCurrentRowIndex(getKey(), focusRow);
    }

    public void selectRows(int row) {
        selectRows(new int[] { row }, row);
    }

    private final List<kd.bos.form.control.events.RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addRowClickListener(kd.bos.form.control.events.RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** A user clicks the row: it becomes the selection. */
    public void rowClick(int row) {
        selectRows(row);
        kd.bos.form.control.events.RowClickEvent event = new kd.bos.form.control.events.RowClickEvent(this, row);
        rowClickListeners.forEach(listener -> listener.entryRowClick(event));
    }

    /** The keys of the sub-entries in the rows of this grid's entry. */
    public List<String> getSubEntryGrids() {
        List<String> keys = new ArrayList<>();
        getView().getModel().getEntryEntity(getKey()).getDynamicObjectType().getProperties().stream()
                .filter(kd.bos.entity.property.SubEntryProp.class::isInstance).forEach(property -> keys.add(property.getName()));
        return keys;
    }

    public void setRowLock(boolean lock, int[] rows) {
        state().put("lockedRows", rows);
    }

    public void hideOperateItems(String operationColumnKey, int row, List<String> operateItems) {
        ((Map<String, Object>) state().computeIfAbsent("hiddenOperateItems", key -> new LinkedHashMap<>()))
                .put(operationColumnKey + "[" + row + "]", operateItems);
    }

    private String entryKey;

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getEntryKey() {
        return entryKey != null ? entryKey : getKey();
    }

    /** The rows of the entry the grid shows. */
    public EntryData getEntryData() {
        return new EntryData(getView().getModel().getEntryEntity(getKey()).toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
    }

    public void setCellStyle(List<kd.bos.entity.report.CellStyle> cellStyles) {
        state().put("cellStyles", cellStyles);
    }
}
