/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.form.container;

/** A flex panel. */
public class FlexPanelAp extends ContainerAp {
    public void setWrap(boolean wrap) {
        set("wrap", wrap);
    }

    public void setDirection(String direction) {
        set("direction", direction);
    }

    public void setAlignItems(String alignItems) {
        set("alignItems", alignItems);
    }

    public void setJustifyContent(String justifyContent) {
        set("justifyContent", justifyContent);
    }

    protected String type() {
        return "flexpanel";
    }

    public void setAlignContent(String alignContent) {
        set("alignContent", alignContent);
    }

    public void setOverflow(String overflow) {
        set("overflow", overflow);
    }
}
