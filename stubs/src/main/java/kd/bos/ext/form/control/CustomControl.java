/* Stand-in of the host platform, for running the module here. */
package kd.bos.ext.form.control;

/** A custom control of the extended control set: the client draws it from the data the server gives it. */
public class CustomControl extends kd.bos.form.control.CustomControl {
}
