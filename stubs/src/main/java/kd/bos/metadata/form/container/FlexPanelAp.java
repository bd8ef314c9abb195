/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.form.container;

/** A flex panel. */
public class FlexPanelAp extends ContainerAp {
    protected String type() {
        return "flexpanel";
    }
}
