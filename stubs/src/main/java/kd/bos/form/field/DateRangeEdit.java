/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.field;

import java.util.Date;

/** A date range control: it edits a start and an end date field of the form. */
public class DateRangeEdit extends FieldEdit {
    private final String startDateFieldKey;
    private final String endDateFieldKey;

    public DateRangeEdit(String startDateFieldKey, String endDateFieldKey) {
        this.startDateFieldKey = startDateFieldKey;
        this.endDateFieldKey = endDateFieldKey;
    }

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    public String getEndDateFieldKey() {
        return endDateFieldKey;
    }

    public void setMaxDate(Date maxDate) {
        state().put("maxDate", maxDate);
    }
}
