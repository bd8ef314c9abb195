/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;

/** A page of a tab. */
public class TabPage extends Container {
    public void setText(LocaleString text) {
        state().put("text", text.getLocaleValue());
    }
}
