/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.form.container;

/** The content panel of a collapsible panel. */
public class AdvConChildPanelAp extends FlexPanelAp {
    protected String type() {
        return "advconchildpanel";
    }
}
