/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

/** The edit control of a field. */
public class FieldEdit extends Control {
    private String fieldKey;

    /** The field the control shows: its own key unless it shows another field's property. */
    public String getFieldKey() {
        return fieldKey != null ? fieldKey : getKey();
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    /** The field's property in the form's entity type. */
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        return getView().getModel().getDataEntityType().getProperties().get(getFieldKey());
    }

    public void setMustInput(boolean mustInput) {
        ((FormView) getView()).state(getKey()).put("mustInput", mustInput);
    }
}
