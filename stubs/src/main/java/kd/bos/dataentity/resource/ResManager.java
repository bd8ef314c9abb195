/* Stand-in of the host platform, for running the module here. */
package kd.bos.dataentity.resource;

/** Texts stay in the language the code gives them in; arguments fill its %s places. */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
