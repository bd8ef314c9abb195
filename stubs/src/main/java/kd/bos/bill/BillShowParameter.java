/* Stand-in of the host platform, for running the module here. */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** What a bill form is opened with. */
public class BillShowParameter extends FormShowParameter {
}
