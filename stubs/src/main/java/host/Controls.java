/* Stand-in of the host platform, for running the module here. */
package host;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.PictureEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

/**
 * The controls of a view beyond the declared buttons, panels and grids: labels, images, icons,
 * pictures and flex panels declared in the form's metadata, the controls the plug-ins give for
 * keys drawn at runtime, the metadata plug-ins load when the form opens, and the redraw of a view.
 */
public final class Controls {
    private Controls() {
    }

    /** A control of a declared type "label", "image", "vector", "picture" or "flexpanel"; null for other types. */
    public static Control of(String type) {
        if ("label".equals(type)) {
            return new Label();
        } else if ("image".equals(type)) {
            return new Image();
        } else if ("vector".equals(type)) {
            return new Vector();
        } else if ("picture".equals(type)) {
            return new PictureEdit();
        } else if ("flexpanel".equals(type)) {
            return new Container();
        }
        return null;
    }

    /** The control a plug-in gives in onGetControl for a key the view does not declare. */
    public static Control fromPlugins(FormView view, String key) {
        OnGetControlArgs args = new OnGetControlArgs(key);
        view.plugins().forEach(plugin -> plugin.onGetControl(args));
        return args.getControl();
    }

    /** loadCustomControlMetas when the form opens: each item updates the control of its "id". */
    public static void loadCustomControlMetas(FormView view) {
        LoadCustomControlMetasArgs args = new LoadCustomControlMetasArgs(view.getFormShowParameter());
        view.plugins().forEach(plugin -> plugin.loadCustomControlMetas(args));
        args.getItems().forEach(item -> view.updateControlMetadata((String) item.get("id"), item));
    }

    /**
     * Binds the view again, as the platform does on updateView: a request gets new plug-in
     * instances (the platform keeps no plug-in state between requests, only the page cache), which
     * register their listeners and run beforeBindData and afterBindData.
     */
    public static void rebind(FormView view) {
        List<AbstractFormPlugin> plugins = view.plugins();
        for (int i = 0; i < plugins.size(); i++) {
            try {
                AbstractFormPlugin plugin = plugins.get(i).getClass().getDeclaredConstructor().newInstance();
                plugin.setView(view);
                plugins.set(i, plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        EventObject event = new EventObject(view);
        plugins.forEach(plugin -> plugin.registerListener(event));
        plugins.forEach(plugin -> plugin.beforeBindData(event));
        plugins.forEach(plugin -> plugin.afterBindData(event));
    }
}
