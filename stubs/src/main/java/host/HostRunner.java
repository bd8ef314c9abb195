/* Stand-in of the host platform, for running the module here. */
package host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ImportBasedataSearchItem;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.base.AbstractBasedataController;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.imptapi.RowMapper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;

/**
 * The start: plays the platform's part for one run file. It seeds the store, opens the form with
 * its plug-ins as the platform does, applies the actions in order and prints one JSON document of
 * what came of it.
 *
 * A run file holds: "data" (entity: rows, or a file beside the run file that holds such an object;
 * a rows value may also name a file), "user" ({"id", "superUser", "orgId"}), "permissions" (the user's
 * grants: {"entity", "item", "orgs": [ids] or "all"}), "parameters" (dev parameters), "kind"
 * (form, bill, base, list, print, report, qing, mobile), "form", "billFormId" (list), "plugins", "status" (ADDNEW,
 * EDIT, VIEW), "pk", "app", "customParams", "pageCache", "parent" ({"form", "customParams",
 * "pageCache"}), "locks" ({"entity/pk/operation": user id}, held by other users), "print"
 * ({dataSource: rows}) and "actions", each one of {"set": field, "value": v}, {"click": key} (beforeClick,
 * which may cancel it, then click; a control drawn at runtime comes from the plug-ins' onGetControl),
 * {"itemClick": key}, {"operate": operateKey}, {"select": [pks]}, {"hyperlink": pk, "field": f},
 * {"confirm": "Yes" or "No"}, {"closeForm": true, "returnData": v}, {"f7": field},
 * {"upload": panelKey, "files": [..]}, {"remove": panelKey, "files": [..]} and
 * {"import": {baseEntity: [ids]}, "row": {column: value}}, {"cellClick": entryKey, "row": n, "field": f},
 * {"customEvent": key, "eventName": name, "eventArgs": text}; the further actions of FormActions and
 * ReportRunner. Whole numbers in custom parameters are longs, as the platform hands ids.
 */
public class HostRunner {
    public static void main(String[] args) throws IOException {
        Path file = Path.of(args[0]).toAbsolutePath();
        JSONObject result = run(read(file), file.getParent());
        System.out.println(JSON.toJSONString(result, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteDateUseDateFormat, SerializerFeature.DisableCircularReferenceDetect));
    }

    public static JSONObject run(JSONObject run, Path dir) throws IOException {
        Host host = Host.start();
        host.setUp(run.getJSONObject("user"), run.getJSONArray("permissions"), run.getJSONObject("parameters"));
        host.setExtensions(run.getJSONObject("extensions"));
        JSONObject locks = run.getJSONObject("locks");
        for (String lock : locks == null ? List.<String>of() : locks.keySet()) {
            host.locks().put(lock, locks.getLong(lock));
        }
        Object data = run.get("data");
        JSONObject seed = data instanceof String ? read(dir.resolve((String) data)) : (JSONObject) data;
        for (String entity : seed == null ? List.<String>of() : seed.keySet()) {
            Object rows = seed.get(entity);
            host.store().seed(entity, rows instanceof String ? JSON.parseArray(Files.readString(dir.resolve((String) rows))) : (List<?>) rows);
        }
        if ("print".equals(run.getString("kind"))) {
            JSONObject result = new JSONObject(true);
            result.put("print", PrintRunner.run(run));
            result.put("log", host.logLines());
            return result;
        }
        if ("qing".equals(run.getString("kind"))) {
            JSONObject result = new JSONObject(true);
            result.put("qing", ReportRunner.qing(run));
            result.put("log", host.logLines());
            return result;
        }

        FormView view = create(run);
        JSONObject result = new JSONObject(true);
        if (!open(view)) {
            result.put("opened", false);
            result.put("messages", view.messages());
            return result;
        }
        List<String> errors = new ArrayList<>();
        Map<String, Object> outcome = new LinkedHashMap<>();
        JSONArray actions = run.getJSONArray("actions");
        for (int i = 0; actions != null && i < actions.size(); i++) {
            try {
                act(view, actions.getJSONObject(i), outcome);
            } catch (KDBizException e) {
                errors.add(e.getMessage());
            }
        }

        result.put("form", view.getFormShowParameter().getFormId());
        result.put("status", view.getStatus());
        if (view instanceof BaseView) {
            result.put("billStatus", ((BaseView) view).getBillStatus());
        }
        if (view instanceof ListView) {
            result.put("list", ((ListView) view).listState());
        } else {
            result.put("model", host.store().toRow(view.getModel().getDataEntity()));
            Map<String, Object> grids = view.grids();
            if (!grids.isEmpty()) {
                result.put("grids", grids);
            }
        }
        result.put("view", view.states());
        result.put("pageCache", view.pageCacheValues());
        result.put("operations", view.operations());
        result.put("messages", view.messages());
        result.put("forms", shownForms(view));
        result.put("returnData", view.returnData());
        result.put("closed", view.isClosed());
        FormActions.output(view, result);
        result.putAll(outcome);
        if (view.getParentView() != null) {
            result.put("parent", parentState((FormView) view.getParentView()));
        }
        result.put("locks", host.locks());
        result.put("errors", errors);
        result.put("log", host.logLines());
        result.put("store", host.store().journal());
        return result;
    }

    /** The view of the run's kind with its parameters, parent, page cache and plug-ins. */
    private static FormView create(JSONObject run) {
        String kind = run.getString("kind") != null ? run.getString("kind") : "form";
        FormShowParameter parameter = "list".equals(kind) ? new ListShowParameter()
                : "mobile".equals(kind) ? new kd.bos.form.MobileFormShowParameter() : new FormShowParameter();
        parameter.setFormId(run.getString("form"));
        parameter.setStatus(OperationStatus.valueOf(run.getString("status") != null ? run.getString("status") : "ADDNEW"));
        parameter.setPkId(run.get("pk") instanceof Integer ? (Object) run.getLong("pk") : run.get("pk"));
        parameter.setAppId(run.getString("app"));
        if (run.containsKey("customParams")) {
            parameter.getCustomParams().putAll(longs(run.getJSONObject("customParams")));
        }
        FormView view;
        if ("list".equals(kind)) {
            ((ListShowParameter) parameter).setBillFormId(run.getString("billFormId"));
            view = new ListView((ListShowParameter) parameter);
        } else {
            view = "bill".equals(kind) ? new BillView(parameter) : "base".equals(kind) ? new BaseView(parameter)
                    : "report".equals(kind) ? new ReportView(parameter)
                    : "mobile".equals(kind) ? new kd.bos.mvc.form.MobileFormView(parameter) : new FormView(parameter);
        }
        if (run.containsKey("parent")) {
            FormShowParameter parentParameter = new FormShowParameter();
            JSONObject parent = run.getJSONObject("parent");
            parentParameter.setFormId(parent.getString("form"));
            if (parent.containsKey("customParams")) {
                parentParameter.getCustomParams().putAll(longs(parent.getJSONObject("customParams")));
            }
            FormView parentView = new FormView(parentParameter);
            JSONObject parentCache = parent.getJSONObject("pageCache");
            for (String key : parentCache == null ? List.<String>of() : parentCache.keySet()) {
                parentView.getPageCache().put(key, parentCache.getString(key));
            }
            view.setParentView(parentView);
        }
        JSONObject pageCache = run.getJSONObject("pageCache");
        for (String key : pageCache == null ? List.<String>of() : pageCache.keySet()) {
            view.getPageCache().put(key, pageCache.getString(key));
        }
        for (Object plugin : plugins(run)) {
            view.addPlugin((AbstractFormPlugin) plugin);
        }
        return view;
    }

    /** Opens the form as the platform does, unless a plug-in's preOpenForm cancels it. */
    private static boolean open(FormView view) {
        FormShowParameter parameter = view.getFormShowParameter();
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter, parameter);
        view.plugins().forEach(plugin -> plugin.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            return false;
        }
        EventObject event = new EventObject(view);
        view.plugins().forEach(AbstractFormPlugin::initialize);
        if (!(view instanceof ListView)) {
            // the model holds the record when the plug-ins register: some read it there
            Store store = Host.current().store();
            ((FormDataModel) view.getModel()).setDataEntity(parameter.getPkId() == null ? store.newObject(view.getEntityId())
                    : store.load(view.getEntityId(), parameter.getPkId()));
        }
        // the form's runtime controls are loaded before the plug-ins register: some look them up there
        Controls.loadCustomControlMetas(view);
        view.plugins().forEach(plugin -> plugin.registerListener(event));
        kd.bos.entity.MainEntityType entityType = view instanceof ListView ? null : entityType(view);
        if (view instanceof ListView) {
            if (Metadata.has(parameter.getFormId())) {
                ((FormDataModel) view.getModel()).setDataEntity(Host.current().store().newObject(parameter.getFormId()));
            }
            ((ListView) view).createColumns();
            ((ListView) view).createFilterColumns();
            view.plugins().stream().filter(AbstractTreeListPlugin.class::isInstance)
                    .forEach(plugin -> ((AbstractTreeListPlugin) plugin).initializeTree(event));
        } else {
            DynamicObject dataEntity = load(view, parameter.getPkId());
            ((FormDataModel) view.getModel()).setDataEntity(entityType == null ? dataEntity
                    : Host.current().store().toObject(entityType, Host.current().store().toRow(dataEntity), 0));
            if (parameter.getPkId() == null) {
                ReportRunner.afterCreateNewData(view);
            }
        }
        view.plugins().forEach(plugin -> plugin.beforeBindData(event));
        view.plugins().forEach(plugin -> plugin.afterBindData(event));
        if (view instanceof ListView) {
            ((ListView) view).refresh();
        }
        return true;
    }

    /** The entity type the plug-ins hand in getEntityType, with the fields they add; null when none hands one. */
    private static kd.bos.entity.MainEntityType entityType(FormView view) {
        kd.bos.entity.datamodel.events.GetEntityTypeEventArgs args = new kd.bos.entity.datamodel.events.GetEntityTypeEventArgs(
                Metadata.type(view.getEntityId()));
        view.plugins().forEach(plugin -> {
            plugin.getEntityType(args);
            if (args.getNewEntityType() != null) {
                args.setOriginalEntityType(args.getNewEntityType());
            }
        });
        return args.getNewEntityType();
    }

    /** A new record, or the record of the pk as the store holds it and the plug-ins' loadData leave it. */
    private static DynamicObject load(FormView view, Object pk) {
        Store store = Host.current().store();
        if (pk == null) {
            BizDataEventArgs args = new BizDataEventArgs();
            view.plugins().forEach(plugin -> plugin.createNewData(args));
            return args.getDataEntity() != null ? (DynamicObject) args.getDataEntity() : store.newObject(view.getEntityId());
        }
        LoadDataEventArgs args = new LoadDataEventArgs(pk, store.load(view.getEntityId(), pk));
        view.plugins().forEach(plugin -> plugin.loadData(args));
        if (args.getDataEntity() == null) {
            throw new IllegalArgumentException("no " + view.getEntityId() + " row with pk " + pk);
        }
        return args.getDataEntity();
    }

    static List<Object> plugins(JSONObject run) {
        return plugins(run.getJSONArray("plugins"));
    }

    private static List<Object> plugins(List<Object> names) {
        List<Object> plugins = new ArrayList<>();
        for (Object name : names) {
            try {
                plugins.add(Class.forName((String) name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot create plug-in " + name, e);
            }
        }
        return plugins;
    }

    private static void act(FormView view, JSONObject action, Map<String, Object> outcome) {
        if (action.containsKey("set")) {
            view.getModel().setValue(action.getString("set"), action.get("value"));
        } else if (action.containsKey("click")) {
            FormActions.click(view, control(view, action.getString("click")));
        } else if (action.containsKey("itemClick")) {
            itemClick(view, action.getString("itemClick"));
        } else if (action.containsKey("operate")) {
            view.invokeOperation(action.getString("operate"));
        } else if (action.containsKey("select")) {
            ((ListView) view).select(action.getJSONArray("select"));
        } else if (action.containsKey("hyperlink")) {
            ((ListView) view).select(List.of(action.get("hyperlink")));
            HyperLinkClickArgs args = new HyperLinkClickArgs(view.getControl("billlistap"), action.getString("field"));
            ((ListView) view).listPlugins().forEach(plugin -> plugin.billListHyperLinkClick(args));
        } else if (action.containsKey("confirm")) {
            ConfirmCallBackListener listener = view.confirmListener();
            MessageBoxClosedEvent closedEvent = new MessageBoxClosedEvent(view, listener.getCallBackId(), MessageBoxResult.valueOf(action.getString("confirm")));
            if (listener.getPlugin() == null) {
                view.plugins().forEach(plugin -> plugin.confirmCallBack(closedEvent));
            } else {
                listener.getPlugin().confirmCallBack(closedEvent);
            }
        } else if (action.containsKey("closeForm")) {
            Object returnData = action.get("returnData");
            closeForm(view, returnData instanceof Integer ? (Object) ((Integer) returnData).longValue() : returnData);
        } else if (action.containsKey("treeNode")) {
            TreeNodeEvent nodeEvent = new TreeNodeEvent(view, action.get("treeNode"));
            view.plugins().stream().filter(AbstractTreeListPlugin.class::isInstance)
                    .forEach(plugin -> ((AbstractTreeListPlugin) plugin).treeNodeClick(nodeEvent));
            ((ListView) view).refresh();
        } else if (action.containsKey("filterF7")) {
            BeforeFilterF7SelectEvent filterEvent = new BeforeFilterF7SelectEvent(view, action.getString("filterF7"));
            ((ListView) view).listPlugins().forEach(plugin -> plugin.filterContainerBeforeF7Select(filterEvent));
            Map<String, Object> f7 = new LinkedHashMap<>();
            f7.put("field", filterEvent.getFieldName());
            List<QFilter> filters = new ArrayList<>(filterEvent.getQfilters());
            filters.addAll(filterEvent.getCustomQFilters());
            f7.put("filters", filters.stream().map(String::valueOf).toArray());
            outcome.put("f7", f7);
        } else if (action.containsKey("f7")) {
            outcome.put("f7", f7(view, action.getString("f7")));
        } else if (action.containsKey("upload")) {
            ((AttachmentPanel) control(view, action.getString("upload"))).upload(action.getJSONArray("files").toArray());
        } else if (action.containsKey("remove")) {
            ((AttachmentPanel) control(view, action.getString("remove"))).remove(action.getJSONArray("files").toArray());
        } else if (action.containsKey("import")) {
            Map<ImportBasedataSearchItem, List<Object>> searchResult = new LinkedHashMap<>();
            action.getJSONObject("import").forEach((entity, ids) -> searchResult.put(new ImportBasedataSearchItem(entity), new ArrayList<>((List<?>) ids)));
            RowMapper row = new RowMapper(action.containsKey("row") ? action.getJSONObject("row") : new JSONObject());
            QueryImportBasedataEventArgs args = new QueryImportBasedataEventArgs(row, searchResult);
            view.plugins().forEach(plugin -> plugin.queryImportBasedata(args));
            Map<String, Object> imported = new LinkedHashMap<>();
            searchResult.forEach((item, ids) -> imported.put(item.getEntityNumber(), ids));
            outcome.put("import", imported);
        } else if (action.containsKey("cellClick")) {
            ((EntryGrid) control(view, action.getString("cellClick"))).cellClick(action.getIntValue("row"), action.getString("field"));
        } else if (action.containsKey("customEvent")) {
            CustomEventArgs args = new CustomEventArgs(control(view, action.getString("customEvent")), action.getString("customEvent"),
                    action.getString("eventName"), action.getString("eventArgs"));
            view.plugins().forEach(plugin -> plugin.customEvent(args));
        } else if (!FormActions.act(view, action, outcome)) {
            throw new IllegalArgumentException("unknown action " + action);
        }
    }

    /** A toolbar item: beforeItemClick may cancel it; else itemClick, and the operation the form binds to the key. */
    private static void itemClick(FormView view, String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(view, itemKey);
        view.plugins().forEach(plugin -> plugin.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        view.plugins().forEach(plugin -> plugin.itemClick(before));
        if (Metadata.file(view instanceof ListView ? ((ListView) view).getBillFormId() : view.getFormShowParameter().getFormId())
                .getJSONObject("operations").containsKey(itemKey)) {
            view.invokeOperation(itemKey);
        }
    }

    /** The last form shown with a close callback closes and returns the data. */
    private static void closeForm(FormView view, Object returnData) {
        for (int i = view.shownForms().size() - 1; i >= 0; i--) {
            CloseCallBack callBack = view.shownForms().get(i).getCloseCallBack();
            if (callBack != null) {
                callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(), returnData));
                return;
            }
        }
        throw new IllegalArgumentException("no form was shown with a close callback");
    }

    /** Opens the F7 picker of a base data field: the listeners' filters and parameters, and the rows it lists. */
    private static Map<String, Object> f7(FormView view, String field) {
        BasedataEdit edit = (BasedataEdit) control(view, field);
        BasedataProp property = (BasedataProp) (Metadata.field(view.getEntityId(), field) != null ? Metadata.field(view.getEntityId(), field)
                : edit.getProperty());
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, property);
        edit.getBeforeF7SelectListeners().forEach(listener -> listener.beforeF7Select(event));
        List<QFilter> filters = new ArrayList<>(event.getCustomQFilters());
        if (edit.getQFilter() != null) {
            filters.add(edit.getQFilter());
        }
        ListShowParameter list = (ListShowParameter) event.getFormShowParameter();
        filters.addAll(list.getListFilterParameter().getQFilters());
        String controller = Metadata.file(property.getBaseEntityId()).getString("controller");
        if (controller != null) {
            ListShowParameter listParameter = new ListShowParameter();
            listParameter.setBillFormId(property.getBaseEntityId());
            ((AbstractBasedataController) plugins(List.of(controller)).get(0)).buildBaseDataCoreFilter(new BaseDataCustomControllerEvent(edit, listParameter));
            filters.addAll(listParameter.getListFilterParameter().getQFilters());
        }
        Map<String, Object> f7 = new LinkedHashMap<>();
        f7.put("field", field);
        f7.put("cancelled", event.isCancel());
        f7.put("customParams", list.getCustomParams());
        f7.put("filters", filters.stream().map(String::valueOf).toArray());
        f7.put("rows", Host.current().store().query(property.getBaseEntityId(), filters.toArray(new QFilter[0])).stream()
                .map(DynamicObject::getPkValue).toArray());
        return f7;
    }

    private static List<Map<String, Object>> shownForms(FormView view) {
        List<Map<String, Object>> forms = new ArrayList<>();
        for (FormShowParameter parameter : view.shownForms()) {
            Map<String, Object> form = new LinkedHashMap<>();
            form.put("formId", parameter.getFormId());
            if (parameter instanceof ListShowParameter) {
                form.put("billFormId", ((ListShowParameter) parameter).getBillFormId());
            }
            form.put("status", parameter.getStatus());
            form.put("pkId", parameter.getPkId());
            form.put("caption", parameter.getCaption());
            form.put("showType", parameter.getOpenStyle().getShowType());
            form.put("targetKey", parameter.getOpenStyle().getTargetKey());
            form.put("customParams", parameter.getCustomParams());
            forms.add(form);
        }
        return forms;
    }

    /** What the run did to the parent form: its messages, page cache, operations, forms shown and whether it was refreshed. */
    private static Map<String, Object> parentState(FormView parent) {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("form", parent.getFormShowParameter().getFormId());
        state.put("view", parent.states());
        state.put("pageCache", parent.pageCacheValues());
        state.put("operations", parent.operations());
        state.put("messages", parent.messages());
        state.put("forms", shownForms(parent));
        state.put("refreshed", parent.isRefreshed());
        return state;
    }

    /** The values, with whole numbers as longs. */
    private static Map<String, Object> longs(JSONObject values) {
        Map<String, Object> converted = new LinkedHashMap<>();
        values.forEach((key, value) -> converted.put(key, value instanceof Integer ? (Object) ((Integer) value).longValue() : value));
        return converted;
    }

    private static Control control(FormView view, String key) {
        Control control = view.getControl(key);
        if (control == null) {
            throw new IllegalArgumentException("form " + view.getFormShowParameter().getFormId() + " has no control " + key);
        }
        return control;
    }

    private static JSONObject read(Path file) throws IOException {
        return JSON.parseObject(Files.readString(file, StandardCharsets.UTF_8), Feature.OrderedField);
    }
}
