/* Stand-in of the host platform, for running the module here. */
package kd.bos.permission.cache.util;

import host.Host;

/** The platform's permission settings: the run file's parameters. */
public class PermCommonUtil {
    /** Whether buttons the user has no permission for are hidden: parameter "noPermBtnHide". */
    public static boolean isEnableNoPermBtnHide() {
        return Host.current().parameters().getBooleanValue("noPermBtnHide");
    }
}
