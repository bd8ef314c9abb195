/* Stand-in of the host platform, for running the module here. */
package host;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;

/**
 * The runner's actions on a form's controls beyond the first ones: a click with its beforeClick and
 * the operation the control binds, closing, tree checks, search, entry rows, the shown child form;
 * and the report's actions.
 */
final class FormActions {
    private FormActions() {
    }

    /** A click: beforeClick may cancel it; else click, and the operation the control binds. */
    static void click(FormView view, Control control) {
        BeforeClickEvent before = new BeforeClickEvent(control);
        view.plugins().forEach(plugin -> plugin.beforeClick(before));
        if (before.isCancel()) {
            return;
        }
        if (!(control instanceof Label) || !((Label) control).click()) {
            view.plugins().forEach(plugin -> plugin.click(new EventObject(control)));
        }
        if (control.getOperationKey() != null) {
            view.invokeOperation(control.getOperationKey());
        }
    }

    /**
     * {"close": true}: beforeClosed may cancel it, else the page is released; {"treeCheck": treeKey, "node": id, "checked": b};
     * {"treeClick": treeKey, "node": id, "parent": id} and {"treeDrag": treeKey, "node": id, "to": id} (or "text": the node's text) on a form's tree;
     * {"selectTab": tabKey, "page": pageKey}; {"updateView": true} (the form binds again, as for the next request);
     * {"search": searchKey, "text": t}; {"setRow": field, "row": i, "value": v};
     * {"selectRows": entryKey, "rows": [..]}; {"childSet": field, "value": v} (the last base data
     * form shown); {"clientCallBack": name} (a name the form asked the client to call back);
     * {"menuClick": itemKey} (an item of the form's menu); {"progress": key} (a tick of a progress
     * control); the report's actions. False for an unknown action.
     */
    static boolean act(FormView view, JSONObject action, Map<String, Object> outcome) {
        if (action.containsKey("close")) {
            view.close();
            if (view.isClosed()) {
                view.plugins().forEach(plugin -> plugin.pageRelease(new EventObject(view)));
            }
        } else if (action.containsKey("treeCheck")) {
            TreeView tree = view.getControl(action.getString("treeCheck"));
            tree.userCheck(action.getString("node"), action.getBooleanValue("checked"));
            TreeNodeCheckEvent event = new TreeNodeCheckEvent(tree, action.getString("node"), action.getBooleanValue("checked"));
            tree.getTreeNodeCheckListeners().forEach(listener -> listener.treeNodeCheck(event));
        } else if (action.containsKey("treeClick")) {
            TreeView tree = view.getControl(action.getString("treeClick"));
            tree.treeNodeClick(action.getString("parent"), action.containsKey("text") ? tree.nodeIdOf(action.getString("text")) : action.getString("node"));
        } else if (action.containsKey("treeDrag")) {
            TreeView tree = view.getControl(action.getString("treeDrag"));
            tree.treeNodeDrag(action.containsKey("text") ? tree.nodeIdOf(action.getString("text")) : action.getString("node"), action.getString("to"));
        } else if (action.containsKey("updateView")) {
            view.updateView();
        } else if (action.containsKey("selectTab")) {
            ((kd.bos.form.container.Tab) view.getControl(action.getString("selectTab"))).selectTab(action.getString("page"));
        } else if (action.containsKey("search")) {
            Search search = view.getControl(action.getString("search"));
            search.getEnterListeners().forEach(listener -> listener.search(new SearchEnterEvent(search, action.getString("text"))));
        } else if (action.containsKey("setRow")) {
            view.getModel().setValue(action.getString("setRow"), action.get("value"), action.getIntValue("row"));
        } else if (action.containsKey("selectRows")) {
            EntryGrid grid = view.getControl(action.getString("selectRows"));
            grid.selectRows(action.getJSONArray("rows").stream().mapToInt(row -> ((Number) row).intValue()).toArray());
        } else if (action.containsKey("childSet")) {
            List<FormShowParameter> shown = view.shownForms();
            for (int i = shown.size() - 1; i >= 0; i--) {
                if (shown.get(i) instanceof BaseShowParameter) {
                    view.getViewNoPlugin(((BaseShowParameter) shown.get(i)).getPageId()).getModel()
                            .setValue(action.getString("childSet"), action.get("value"));
                    return true;
                }
            }
            throw new IllegalArgumentException("no base data form was shown");
        } else if (action.containsKey("clientCallBack")) {
            if (!view.clientCallBacks().contains(action.getString("clientCallBack"))) {
                throw new IllegalArgumentException("the form asked for no client callback " + action.getString("clientCallBack"));
            }
            ClientCallBackEvent event = new ClientCallBackEvent(view, action.getString("clientCallBack"));
            view.plugins().forEach(plugin -> plugin.clientCallBack(event));
        } else if (action.containsKey("menuClick")) {
            ContextMenuClickEvent event = new ContextMenuClickEvent(view, action.getString("menuClick"));
            view.plugins().forEach(plugin -> plugin.contextMenuClick(event));
        } else if (action.containsKey("progress")) {
            ((ProgressBar) view.getControl(action.getString("progress"))).tick();
        } else {
            return view instanceof ReportView && ReportRunner.act((ReportView) view, action, outcome);
        }
        return true;
    }

    /** Adds to the run's output the report's columns and rows, and what the plug-ins did to the parent form. */
    static void output(FormView view, JSONObject result) {
        if (view instanceof ReportView) {
            result.put("report", ReportRunner.output((ReportView) view));
        }
        if (view.getParentView() instanceof FormView) {
            FormView parent = (FormView) view.getParentView();
            Map<String, Object> parentState = new LinkedHashMap<>();
            parentState.put("pageCache", parent.pageCacheValues());
            parentState.put("messages", parent.messages());
            result.put("parent", parentState);
        }
    }
}
