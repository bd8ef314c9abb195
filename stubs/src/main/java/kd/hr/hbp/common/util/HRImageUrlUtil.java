/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.common.util;

/** Image paths as the client loads them: a stored path is served by the file server. */
public class HRImageUrlUtil {
    /** The stand-in's file server. */
    private static final String FILE_SERVER = "http://localhost/fileserver/";

    public static String getImageFullUrl(String path) {
        if (path == null || path.startsWith("http") || path.startsWith("data:")) {
            return path;
        }
        return FILE_SERVER + (path.startsWith("/") ? path.substring(1) : path);
    }
}
