/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.form;

/** The margin of a control, side by side. */
public class Margin extends Sides {
}
