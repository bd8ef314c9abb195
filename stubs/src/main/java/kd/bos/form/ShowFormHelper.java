/* Stand-in of the host platform, for running the module here. */
package kd.bos.form;

public class ShowFormHelper {
    /** The business app the form was opened in. */
    public static String getBizAppId(FormShowParameter parameter) {
        return parameter.getAppId();
    }
}
