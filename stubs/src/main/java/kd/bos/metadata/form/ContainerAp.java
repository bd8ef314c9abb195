/* Stand-in of the host platform, for running the module here. */
package kd.bos.metadata.form;

/** The metadata of a control that holds others (its items: kd.bos.metadata.form.container.ContainerAp). */
public class ContainerAp<T> extends ControlAp<T> {
}
