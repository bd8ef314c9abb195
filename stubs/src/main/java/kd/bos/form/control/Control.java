/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.control;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.form.FormView;

/** A control of a form, found by its key. */
public class Control {
    private String key;
    private IFormView view;
    private String operationKey;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** The operation a click on the control runs. */
    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    /** The stand-in's runner hands a click to every plug-in of the view, so a listener needs no record. */
    public void addClickListener(ClickListener listener) {
    }

    public kd.bos.entity.datamodel.IDataModel getModel() {
        return view.getModel();
    }

    /** The state the view shows for this control. */
    protected Map<String, Object> state() {
        return ((FormView) view).state(key);
    }
}
