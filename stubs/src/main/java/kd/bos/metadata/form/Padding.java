/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.form;

/** The four sides of a drawn control's padding. */
public class Padding extends Sides {
}
