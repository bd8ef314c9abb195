/* Stand-in of the host platform, for running the module here. */
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel, None, Toast
}
