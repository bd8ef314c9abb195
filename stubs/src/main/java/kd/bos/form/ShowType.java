/* Stand-in of the host platform, for running the module here. */
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal, InContainer, Floating
}
