/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.control;

public class Image extends Control {
}
