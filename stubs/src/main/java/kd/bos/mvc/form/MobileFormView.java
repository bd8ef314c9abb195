/* Stand-in of the host platform, for running the module here. */
package kd.bos.mvc.form;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;

/** The view of a form shown on a mobile client. */
public class MobileFormView extends FormView implements IMobileView {
    public MobileFormView(FormShowParameter formShowParameter) {
        super(formShowParameter);
    }

    public void setMenuItemVisible(boolean visible, String... keys) {
        setVisible(visible, keys);
    }
}
