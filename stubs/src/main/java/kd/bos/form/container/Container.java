/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.container;

import kd.bos.form.control.Control;

/** A panel that holds other controls. */
public class Container extends Control {
}
