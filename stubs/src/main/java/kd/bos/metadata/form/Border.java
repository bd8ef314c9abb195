/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.form;

/** The border of a control, side by side. */
public class Border extends Sides {
}
