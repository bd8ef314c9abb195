/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

/** The extension plug-ins of an extension point: the implementations registered on the class path (ServiceLoader). */
public class HRPluginProxy<T> {
    private final Class<T> type;

    public HRPluginProxy(Object context, Class<T> type, String extPointName, Object filter) {
        this.type = type;
    }

    public List<T> getPlugins() {
        List<T> plugins = new ArrayList<>();
        ServiceLoader.load(type).forEach(plugins::add);
        return plugins;
    }

    /** Calls each plug-in in place of the default; the results in order. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        getPlugins().forEach(plugin -> results.add(call.apply(plugin)));
        return results;
    }
}
