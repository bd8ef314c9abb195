/* Stand-in of the host platform, for running the module here. */
package kd.bos.form;

/** How a message is shown. */
public enum MessageTypes {
    Default, ImageWithText_m
}
