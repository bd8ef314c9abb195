/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import host.Host;

/**
 * The implementations registered for an extension point: the run file's "extensions" lists class
 * names per extension interface; none are registered by default.
 */
public class HRPluginProxy<T> {
    private final List<T> plugins = new ArrayList<>();

    public HRPluginProxy(Object scene, Class<T> type, String extensionPoint, Object defaultPlugin) {
        for (Object name : Host.current().extensions(type.getName())) {
            try {
                plugins.add(type.cast(Class.forName((String) name).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot create extension " + name, e);
            }
        }
    }

    public List<T> getPlugins() {
        return plugins;
    }

    /** Calls each registered implementation in place of the default. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        plugins.forEach(plugin -> results.add(call.apply(plugin)));
        return results;
    }
}
