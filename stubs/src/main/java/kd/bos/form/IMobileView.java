/* Stand-in of the host platform, for running the module here. */
package kd.bos.form;

/** A form shown on a mobile client. */
public interface IMobileView extends IFormView {
    void setMenuItemVisible(boolean visible, String... keys);
}
