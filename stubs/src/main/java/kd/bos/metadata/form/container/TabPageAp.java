/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.form.container;

/** A page of a tab control. */
public class TabPageAp extends ContainerAp {
    protected String type() {
        return "tabpage";
    }
}
