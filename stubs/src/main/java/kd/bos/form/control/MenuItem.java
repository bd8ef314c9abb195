/* Stand-in of the host platform, for running the module here. */
package kd.bos.form.control;

/** An item of a mobile form's bottom bar or menu; a click reaches the plug-ins' click. */
public class MenuItem extends Control {
}
