/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.business.service.diff;

/** Makes the proxy of an extension point's registered implementations. */
public class HRPlugInProxyFactory {
    public static <T> HRPluginProxy<T> create(Object scene, Class<T> type, String extensionPoint, Object defaultPlugin) {
        return new HRPluginProxy<>(scene, type, extensionPoint, defaultPlugin);
    }
}
