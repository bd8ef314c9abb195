/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.field;

import java.util.Date;

import kd.bos.mvc.form.FormView;

/** The edit control of a date field; the latest date it offers is a state of the control. */
public class DateEdit extends FieldEdit {
    public void setMaxDate(Date maxDate) {
        ((FormView) getView()).state(getKey()).put("maxDate", maxDate);
    }
}
