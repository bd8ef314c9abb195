/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.form;

/** The four sides of a drawn control's border. */
public class Border extends Sides {
}
