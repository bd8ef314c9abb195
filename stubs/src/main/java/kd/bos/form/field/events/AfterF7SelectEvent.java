/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

/** What a picker returned: the rows selected, the values typed, and the entry row it serves. */
public class AfterF7SelectEvent extends EventObject {
    private final ListSelectedRowCollection selected;
    private final List<Object> inputValues = new ArrayList<>();
    private final int currentRowIndex;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection selected, int currentRowIndex) {
        super(source);
        this.selected = selected;
        this.currentRowIndex = currentRowIndex;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return selected;
    }

    public List<Object> getInputValues() {
        return inputValues;
    }

    public int getCurrentRowIndex() {
        return currentRowIndex;
    }
}
