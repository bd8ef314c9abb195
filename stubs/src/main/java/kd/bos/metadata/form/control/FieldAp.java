/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

/** A field drawn at runtime: the control and the field it edits. */
public class FieldAp extends ControlAp<FieldAp> {
    private Field<?> field;

    public Field<?> getField() {
        return field;
    }

    public void setField(Field<?> field) {
        this.field = field;
        if (field != null) {
            set("field", field.getProperties());
        }
    }

    public void setLineHeight(String lineHeight) {
        set("lineHeight", lineHeight);
    }

    public void setShowTitle(boolean showTitle) {
        set("showTitle", showTitle);
    }

    public void setDateSelectType(int dateSelectType) {
        set("dateSelectType", dateSelectType);
    }

    protected String type() {
        return field == null ? "field" : field.getClass().getSimpleName();
    }

    protected Control newControl() {
        return new FieldEdit();
    }

    public void setFieldTextAlign(String fieldTextAlign) {
        set("fieldTextAlign", fieldTextAlign);
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        set("fireUpdEvt", fireUpdEvt);
    }

    /** The statuses the field shows in; "" hides it in all. */
    public void setVisible(String visible) {
        set("visible", visible);
    }
}
