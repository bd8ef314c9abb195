/* Stand-in of the host platform, for running the module here. */
package kd.bos.mvc.bill;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

/** The view of a bill form. */
public class BillView extends FormView {
    public BillView(FormShowParameter formShowParameter) {
        super(formShowParameter);
    }

    /** The bill's status: a VIEW bill is read-only. */
    public void setBillStatus(kd.bos.bill.BillOperationStatus billStatus) {
        state("bill").put("billStatus", billStatus);
    }
}
