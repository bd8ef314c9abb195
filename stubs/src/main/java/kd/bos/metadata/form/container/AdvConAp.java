/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.form.container;

/** A collapsible panel: a summary panel and a child panel that holds its content. */
public class AdvConAp extends ContainerAp {
    public void setFontWeight(String fontWeight) {
        set("fontWeight", fontWeight);
    }

    protected String type() {
        return "advcontainer";
    }
}
