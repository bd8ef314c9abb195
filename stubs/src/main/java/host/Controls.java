/* Stand-in of the host platform, for running the module here. */
package host;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.CustomControl;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.PictureEdit;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.report.ReportList;

/**
 * The control of a key a form's metadata declares, by its type ("daterange START END" names the
 * two date fields a range edits; an unknown type is a button), or the edit control of a field.
 */
public final class Controls {
    private Controls() {
    }

    public static Control create(String declared) {
        String[] words = declared.split(" ");
        switch (words[0]) {
        case "attachmentpanel":
            return new AttachmentPanel();
        case "container":
            return new Container();
        case "tab":
            Tab tab = new Tab();
            for (int i = 1; i < words.length; i++) {
                Control page = new kd.bos.form.container.TabPage();
                page.setKey(words[i]);
                tab.getItems().add(page);
            }
            return tab;
        case "tabpage":
            return new kd.bos.form.container.TabPage();
        case "subentrygrid":
            return new kd.bos.form.control.SubEntryGrid();
        case "qrcode":
            return new kd.bos.form.control.QRCode();
        case "mulcombo":
            return new kd.bos.form.field.MulComboEdit();
        case "customcontrol":
            return new CustomControl();
        case "extcustomcontrol":
            return new kd.bos.ext.form.control.CustomControl();
        case "progressbar":
            return new kd.bos.form.control.ProgressBar();
        case "label":
            return new Label();
        case "menuitem":
            return new kd.bos.form.control.MenuItem();
        case "image":
            return new Image();
        case "vector":
            return new Vector();
        case "picture":
            return new PictureEdit();
        case "flexpanel":
            return new Container();
        case "treeview":
            return new TreeView();
        case "search":
            return new Search();
        case "filtergrid":
            return new FilterGrid();
        case "entrygrid":
            return new EntryGrid();
        case "iframe":
            return new IFrame();
        case "reportlist":
            return new ReportList();
        case "daterange":
            return new DateRangeEdit(words[1], words[2]);
        default:
            return new Button();
        }
    }

    public static Control edit(IDataEntityProperty property) {
        if (property instanceof MulBasedataProp) {
            return new MulBasedataEdit();
        }
        return property instanceof BasedataProp ? new BasedataEdit() : new FieldEdit();
    }

    /** loadCustomControlMetas when the form opens: each item updates the control of its "id". */
    public static void loadCustomControlMetas(FormView view) {
        LoadCustomControlMetasArgs args = new LoadCustomControlMetasArgs(view.getFormShowParameter());
        view.plugins().forEach(plugin -> plugin.loadCustomControlMetas(args));
        args.getItems().forEach(item -> view.updateControlMetadata((String) item.get("id"), item));
    }

    /** Empties the control's lists of listeners, which the plug-ins of one request gave it. */
    public static void dropListeners(Control control) {
        for (Class<?> type = control.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                if (List.class.isAssignableFrom(field.getType()) && field.getName().toLowerCase().endsWith("listeners")) {
                    try {
                        field.setAccessible(true);
                        ((List<?>) field.get(control)).clear();
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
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
