/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;

/** A tab control; its items are tab pages. */
public class TabAp extends ContainerAp {
    public void setGrow(int grow) {
        set("grow", grow);
    }

    public void setShrink(int shrink) {
        set("shrink", shrink);
    }

    public void setCustomeStyles(String customeStyles) {
        set("customeStyles", customeStyles);
    }

    protected String type() {
        return "tab";
    }

    protected Container newContainer() {
        return new Tab();
    }
}
