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
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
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
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.AttachmentEdit;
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
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;

/**
 * The start: plays the platform's part for one run file. It seeds the store, opens the form with
 * its plug-ins as the platform does, applies the actions in order and prints one JSON document of
 * what came of it.
 *
 * A run file holds: "data" (entity: rows, or a file beside the run file that holds such an object;
 * a rows value may also name a file), "user" ({"id", "superUser", "orgId"}), "permissions" (the user's
 * grants: {"entity", "item", "orgs": [ids] or "all"}), "parameters" (dev parameters), "kind"
 * (form, bill, base, list, print, report, qing, mobile, workflow: "workflow": {"businessKey", "billNo"}), "form", "billFormId" (list), "plugins", "status" (ADDNEW,
 * EDIT, VIEW), "pk", "app", "customParams", "pageCache", "parent" ({"form", "customParams",
 * "pageCache", "pk", "parentForm", "billFormId": a list of that bill form}), "locks" ({"entity/pk/operation": user id}, held by other users), "print"
 * ({dataSource: rows}) and "actions", each one of {"set": field, "value": v}, {"click": key} (beforeClick,
 * which may cancel it, then click; a control drawn at runtime comes from the plug-ins' onGetControl),
 * {"itemClick": key}, {"operate": operateKey}, {"select": [pks]}, {"hyperlink": pk, "field": f},
 * {"confirm": "Yes" or "No"}, {"closeForm": true, "returnData": v} (a lookup list's v: the picked pks), {"f7": field},
 * {"upload": panelKey or attachment field, "files": [..]}, {"remove": panelKey, "files": [..]} and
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
        if ("workflow".equals(run.getString("kind"))) {
            JSONObject workflow = run.getJSONObject("workflow");
            ExecutionEntityImpl execution = new ExecutionEntityImpl(workflow.getString("businessKey"), workflow.getString("billNo"));
            plugins(run).forEach(plugin -> ((IWorkflowPlugin) plugin).notify(execution));
            JSONObject result = new JSONObject(true);
            result.put("log", host.logLines());
            result.put("store", host.store().journal());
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
        if (view.getFormShowParameter().getCaption() != null) {
            result.put("caption", view.getFormShowParameter().getCaption());
        }
        result.put("status", view.getStatus());
        if (view instanceof BaseView) {
            result.put("billStatus", ((BaseView) view).getBillStatus());
        }
        if (view instanceof ListView) {
            result.put("list", ((ListView) view).listState());
        } else {
            result.put("model", host.store().toRow(view.getModel().getDataEntity(), true));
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
                : "mobile".equals(kind) ? new kd.bos.form.MobileFormShowParameter()
                : "bill".equals(kind) ? new kd.bos.bill.BillShowParameter() : new FormShowParameter();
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
            JSONObject parent = run.getJSONObject("parent");
            FormShowParameter parentParameter = parent.containsKey("billFormId") ? new ListShowParameter() : new FormShowParameter();
            parentParameter.setFormId(parent.getString("form"));
            parameter.setParentFormId(parent.getString("form"));
            if (parent.containsKey("customParams")) {
                parentParameter.getCustomParams().putAll(longs(parent.getJSONObject("customParams")));
            }
            parentParameter.setParentFormId(parent.getString("parentForm"));
            FormView parentView;
            if (parentParameter instanceof ListShowParameter) {
                ((ListShowParameter) parentParameter).setBillFormId(parent.getString("billFormId"));
                parentView = new ListView((ListShowParameter) parentParameter);
            } else {
                parentView = new FormView(parentParameter);
            }
            if (parent.containsKey("parentForm")) {
                FormShowParameter grandParameter = new FormShowParameter();
                grandParameter.setFormId(parent.getString("parentForm"));
                parentView.setParentView(new FormView(grandParameter));
            }
            if (parent.containsKey("pk")) {
                ((FormDataModel) parentView.getModel()).setDataEntity(Host.current().store().load(parentView.getEntityId(), parent.get("pk")));
            }
            JSONObject parentCache = parent.getJSONObject("pageCache");
            for (String key : parentCache == null ? List.<String>of() : parentCache.keySet()) {
                parentView.getPageCache().put(key, parentCache.getString(key));
            }
            view.setParentView(parentView);
            parameter.setParentPageId(parentView.getPageId());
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
            ((FormDataModel) view.getModel()).setDataEntity(record(view, parameter.getPkId()));
            // the form's runtime controls are loaded before the entity type is asked for and the plug-ins register: some
            // rebuild their fields there, some look the controls up when registering
            Controls.loadCustomControlMetas(view);
            // getEntityType: a plug-in may give the form a type with the fields it draws at runtime
            GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(Metadata.type(view.getEntityId()));
            view.plugins().forEach(plugin -> {
                plugin.getEntityType(typeArgs);
                if (typeArgs.getNewEntityType() != null) {
                    typeArgs.setOriginalEntityType(typeArgs.getNewEntityType());
                }
            });
            if (typeArgs.getNewEntityType() != null) {
                view.setEntityType(typeArgs.getNewEntityType());
                ((FormDataModel) view.getModel()).setDataEntity(record(view, parameter.getPkId()));
            }
        } else {
            Controls.loadCustomControlMetas(view);
        }
        view.plugins().forEach(plugin -> plugin.registerListener(event));
        if (view instanceof ListView) {
            if (Metadata.has(parameter.getFormId())) {
                ((FormDataModel) view.getModel()).setDataEntity(Host.current().store().newObject(parameter.getFormId()));
            }
            ((ListView) view).createColumns();
            ((ListView) view).createFilterColumns();
            ((ListView) view).listPlugins().forEach(plugin -> plugin.afterCreateNewData(event));
            view.plugins().stream().filter(AbstractTreeListPlugin.class::isInstance)
                    .forEach(plugin -> ((AbstractTreeListPlugin) plugin).initializeTree(event));
        } else {
            ((FormDataModel) view.getModel()).setDataEntity(load(view, parameter.getPkId()));
            if (parameter.getPkId() == null) {
                ReportRunner.afterCreateNewData(view);
                view.plugins().stream().filter(plugin -> !(plugin instanceof kd.bos.report.plugin.AbstractReportFormPlugin))
                        .forEach(plugin -> plugin.afterCreateNewData(event));
            } else {
                view.plugins().forEach(plugin -> plugin.afterLoadData(event));
            }
        }
        view.plugins().forEach(plugin -> plugin.beforeBindData(event));
        view.plugins().forEach(plugin -> plugin.afterBindData(event));
        if (view instanceof ListView) {
            ((ListView) view).refresh();
        }
        return true;
    }

    /** A new record, or the record of the pk as the store holds it and the plug-ins' loadData leave it. */
    private static DynamicObject load(FormView view, Object pk) {
        Store store = Host.current().store();
        if (pk == null) {
            BizDataEventArgs args = new BizDataEventArgs();
            view.plugins().forEach(plugin -> plugin.createNewData(args));
            return args.getDataEntity() != null ? (DynamicObject) args.getDataEntity() : record(view, null);
        }
        LoadDataEventArgs args = new LoadDataEventArgs(pk, record(view, pk));
        view.plugins().forEach(plugin -> plugin.loadData(args));
        if (args.getDataEntity() == null) {
            throw new IllegalArgumentException("no " + view.getEntityId() + " row with pk " + pk);
        }
        return args.getDataEntity();
    }

    /** A new record, or the stored one of the pk, of the form's entity type (with the fields a plug-in's getEntityType added). */
    private static DynamicObject record(FormView view, Object pk) {
        Store store = Host.current().store();
        if (view.getEntityType() == null) {
            return pk == null ? store.newObject(view.getEntityId()) : store.load(view.getEntityId(), pk);
        }
        Map<String, Object> row = pk == null ? new LinkedHashMap<>() : store.row(view.getEntityId(), pk);
        if (row == null) {
            throw new IllegalArgumentException("no " + view.getEntityId() + " row with pk " + pk);
        }
        return store.toObject(view.getEntityType(), row, 0);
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
            outcome.put("f7", f7(view, action.getString("f7"), action.containsKey("row") ? action.getIntValue("row") : -1));
        } else if (action.containsKey("upload") && control(view, action.getString("upload")) instanceof AttachmentEdit) {
            ((AttachmentEdit) control(view, action.getString("upload"))).postBack(
                    action.getJSONArray("files").toJavaList(Map.class).stream().map(file -> (Map<String, Object>) file).collect(Collectors.toList()), -1, -1);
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
                FormShowParameter shown = view.shownForms().get(i);
                if (shown instanceof ListShowParameter && ((ListShowParameter) shown).isLookUp() && returnData instanceof List) {
                    returnData = selectedRows(((ListShowParameter) shown).getBillFormId(), (List<Object>) returnData);
                }
                callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(), returnData));
                return;
            }
        }
        throw new IllegalArgumentException("no form was shown with a close callback");
    }

    /** The rows a user picked in a lookup list, by pk, each with its record's name. */
    private static ListSelectedRowCollection selectedRows(String entity, List<Object> pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            Object key = pk instanceof Integer ? (Object) ((Integer) pk).longValue() : pk;
            ListSelectedRow row = new ListSelectedRow(key);
            Map<String, Object> record = Host.current().store().row(entity, key);
            row.setName(record == null ? null : (String) record.get("name"));
            rows.add(row);
        }
        return rows;
    }

    /** Opens the F7 picker of a base data field (of an entry's row, or -1): the listeners' filters and parameters, and the rows it lists. */
    private static Map<String, Object> f7(FormView view, String field, int row) {
        BasedataEdit edit = (BasedataEdit) control(view, field);
        BasedataProp property = (BasedataProp) (Metadata.field(view.getEntityId(), field) != null ? Metadata.field(view.getEntityId(), field)
                : edit.getProperty() != null ? edit.getProperty() : view.getModel().getDataEntityType().getProperties().get(field));
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, property);
        event.setRow(row);
        edit.getBeforeF7SelectListeners().forEach(listener -> listener.beforeF7Select(event));
        List<QFilter> filters = new ArrayList<>(event.getCustomQFilters());
        if (edit.getQFilter() != null) {
            filters.add(edit.getQFilter());
        }
        if (edit.getQFilters() != null) {
            filters.addAll(edit.getQFilters());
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
        if (parent.getModel().getDataEntity() != null) {
            state.put("model", Host.current().store().toRow(parent.getModel().getDataEntity(), true));
        }
        state.put("view", parent.states());
        state.put("pageCache", parent.pageCacheValues());
        state.put("operations", parent.operations());
        state.put("messages", parent.messages());
        state.put("forms", shownForms(parent));
        state.put("refreshed", parent.isRefreshed());
        if (parent instanceof ListView) {
            state.put("list", ((ListView) parent).listState());
        }
        if (parent.getParentView() != null) {
            state.put("parent", parentState((FormView) parent.getParentView()));
        }
        return state;
    }

    /** The values, with whole numbers as longs, also inside lists and objects. */
    private static Map<String, Object> longs(JSONObject values) {
        Map<String, Object> converted = new LinkedHashMap<>();
        values.forEach((key, value) -> converted.put(key, longs(value)));
        return converted;
    }

    /** Whole numbers as longs, also inside lists and objects. */
    private static Object longs(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            object.replaceAll((key, item) -> longs(item));
        } else if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            list.replaceAll(HostRunner::longs);
        }
        return value;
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
