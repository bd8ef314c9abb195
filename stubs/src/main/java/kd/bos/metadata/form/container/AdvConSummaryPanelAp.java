/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.form.container;

/** The summary line of a collapsible panel. */
public class AdvConSummaryPanelAp extends FlexPanelAp {
    protected String type() {
        return "advconsummarypanel";
    }
}
