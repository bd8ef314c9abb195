/* Stand-in of the host platform, for running the module here. */
package kd.bos.mvc.bill;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

/** The view of a bill form. */
public class BillView extends FormView {
    public BillView(FormShowParameter formShowParameter) {
        super(formShowParameter);
    }
}
