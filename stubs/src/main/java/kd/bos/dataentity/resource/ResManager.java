/* Stand-in of the host platform, for running the module here. */
package kd.bos.dataentity.resource;

/** Texts stay in the language the code gives them in. */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
