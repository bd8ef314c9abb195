/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.form;

/** The four sides of a drawn control's margin. */
public class Margin extends Sides {
}
