/* Stand-in of the host platform, for running the module here. */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** What a list is opened with: the list form and the bill form whose rows it lists. */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    private final ListFilterParameter treeFilterParameter = new ListFilterParameter();

    /** The filters of the list's left tree. */
    public ListFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    private boolean multiSelect;

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setShowApproved(boolean showApproved) {
    }

    public void setShowTitle(boolean showTitle) {
    }
}
