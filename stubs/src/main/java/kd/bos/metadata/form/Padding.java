/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.form;

/** The padding of a control, side by side. */
public class Padding extends Sides {
}
