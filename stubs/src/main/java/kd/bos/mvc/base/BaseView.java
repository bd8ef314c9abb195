/* Stand-in of the host platform, for running the module here. */
package kd.bos.mvc.base;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.bill.BillView;

/** The view of a base data form: a bill view with a bill status of its own. */
public class BaseView extends BillView {
    private BillOperationStatus billStatus;

    public BaseView(FormShowParameter formShowParameter) {
        super(formShowParameter);
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}
