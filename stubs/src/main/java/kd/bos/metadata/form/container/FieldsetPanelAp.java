/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.form.container;

/** A field set drawn at runtime: a titled panel of fields. */
public class FieldsetPanelAp extends FlexPanelAp {

    protected String type() {
        return "fieldset";
    }
}
