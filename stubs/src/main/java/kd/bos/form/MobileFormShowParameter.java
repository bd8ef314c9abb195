/* Stand-in of the host platform, for running the module here. */
package kd.bos.form;

/** What a form shown on a mobile client is opened with. */
public class MobileFormShowParameter extends FormShowParameter {
}
