/* Stand-in of the host platform, for running the module here. */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;

import host.Controls;
import host.Host;
import host.Metadata;
import host.ReviseOperations;

/**
 * An open form: its parameters, data model, page cache, plug-ins and controls, and what the
 * plug-ins changed on it (control states, data returned to the parent, closed).
 */
public class FormView implements IFormView {
    private static int pages;

    private final FormShowParameter formShowParameter;
    private final FormDataModel model = new FormDataModel(this);
    private final PageCache pageCache = new PageCache();
    private final String pageId = "page" + (++pages);
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final java.util.Set<String> suppliedFields = new java.util.HashSet<>();
    private final Map<String, Map<String, Object>> states = new LinkedHashMap<>();
    private final List<Map<String, Object>> operations = new ArrayList<>();
    private final List<Map<String, Object>> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, FormView> childViews = new LinkedHashMap<>();
    private final List<String> clientCallBacks = new ArrayList<>();
    private ConfirmCallBackListener confirmListener;
    private IFormView parentView;
    private Object returnData;
    private boolean closed;
    private boolean refreshed;

    public FormView(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public List<AbstractFormPlugin> plugins() {
        return plugins;
    }

    public OperationStatus getStatus() {
        return formShowParameter.getStatus();
    }

    public IDataModel getModel() {
        return model;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public String getEntityId() {
        return Metadata.entityOf(formShowParameter.getFormId());
    }

    /** The metadata that declares this view's controls and operations. */
    protected String metadataId() {
        return formShowParameter.getFormId();
    }

    public String getPageId() {
        return pageId;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public IFormView getParentView() {
        return parentView;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    /**
     * A control declared in the form's metadata, or the edit control of a field, or one drawn at
     * runtime, or else one a plug-in supplies (onGetControl).
     */
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            Object declared = Metadata.file(metadataId()).getJSONObject("controls").get(key);
            String type = declared instanceof JSONObject ? ((JSONObject) declared).getString("type") : (String) declared;
            if (type != null) {
                control = Controls.create(type);
            } else if (Metadata.field(getEntityId(), key) != null) {
                control = Controls.edit(Metadata.field(getEntityId(), key));
            } else {
                OnGetControlArgs args = new OnGetControlArgs(this, key);
                plugins.forEach(plugin -> plugin.onGetControl(args));
                if (args.getControl() instanceof FieldEdit) {
                    // a field's edit control a plug-in supplies stays for its plug-ins, with the listeners it is given
                    controls.put(key, args.getControl());
                    suppliedFields.add(key);
                }
                return (T) args.getControl();
            }
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    /** The state a plug-in set on a control (visible, mustInput...). */
    public Map<String, Object> state(String key) {
        return states.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            state(key).put("visible", visible);
        }
    }

    private kd.bos.entity.MainEntityType entityType;

    /** The entity type a plug-in's getEntityType handed, or null for the metadata's. */
    public kd.bos.entity.MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(kd.bos.entity.MainEntityType entityType) {
        this.entityType = entityType;
    }

    public void scrollIntoView(String key) {
        state(key).put("scrolledIntoView", true);
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            state(key).put("enable", enable);
        }
    }

    public void updateView(String key) {
    }

    /**
     * The client shows the form's data again: the plug-ins bind and redraw it; the controls get only the new plug-ins' listeners,
     * and the new plug-ins supply their own field controls.
     */
    public void updateView() {
        refreshed = true;
        controls.keySet().removeAll(suppliedFields);
        suppliedFields.clear();
        controls.values().forEach(host.Controls::dropListeners);
        host.Controls.rebind(this);
    }

    public void setStatus(OperationStatus status) {
        formShowParameter.setStatus(status);
    }

    public void cacheFormShowParameter() {
    }

    /** The client proxy sets a control's property as a state of the control. */
    public <T> T getService(Class<T> type) {
        return type == IClientViewProxy.class ? (T) (IClientViewProxy) (key, property, value) -> state(key).put(property, value) : null;
    }

    /** Makes the controls, and those they hold, found by their keys. */
    public void createControlIndex(List<Control> items) {
        for (Control item : items) {
            item.setView(this);
            controls.put(item.getKey(), supplied(item));
            if (item instanceof Container) {
                createControlIndex(((Container) item).getItems());
            }
        }
    }

    /** A field, label or tab drawn at runtime is the control a plug-in gives for its key (onGetControl), if one does; a tab keeps its pages. */
    private Control supplied(Control item) {
        if (item instanceof Container && !(item instanceof Tab)) {
            return item;
        }
        OnGetControlArgs args = new OnGetControlArgs(this, item.getKey());
        plugins.forEach(plugin -> plugin.onGetControl(args));
        if (item instanceof Tab && args.getControl() instanceof Tab) {
            ((Tab) args.getControl()).getItems().addAll(((Tab) item).getItems());
        }
        return args.getControl() != null ? args.getControl() : item;
    }

    /** The stand-in draws no client, so custom controls need no record. */
    public void addCustomControls(String... keys) {
    }

    /** The parent view, or the view of a base data form this view showed, with its record and without plug-ins. */
    public IFormView getViewNoPlugin(String pageId) {
        if (getPageId().equals(pageId)) {
            return this;
        }
        if (parentView != null && parentView.getPageId().equals(pageId)) {
            return parentView;
        }
        for (FormShowParameter shown : shownForms) {
            if (shown instanceof BaseShowParameter && ((BaseShowParameter) shown).getPageId().equals(pageId)) {
                return childViews.computeIfAbsent(pageId, id -> {
                    FormView child = new FormView(shown);
                    child.model.setDataEntity(shown.getPkId() == null ? Host.current().store().newObject(child.getEntityId())
                            : Host.current().store().load(child.getEntityId(), shown.getPkId()));
                    return child;
                });
            }
        }
        return null;
    }

    /** The stand-in's views live in one process: what a view changed on another is there already. */
    public void sendFormAction(IFormView view) {
    }

    /** The names the client is asked to call back, in order. */
    public void addClientCallBack(String name) {
        clientCallBacks.add(name);
    }

    public List<String> clientCallBacks() {
        return clientCallBacks;
    }

    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        state(key).putAll(metadata);
    }

    public void showTipNotification(String text) {
        message("tip", text);
    }

    public void showErrorNotification(String text) {
        message("error", text);
    }

    public void showSuccessNotification(String text) {
        message("success", text);
    }

    public void showMessage(String text) {
        message("message", text);
    }

    public void showMessage(String text, String detail, kd.bos.form.MessageTypes type) {
        message("message", text).put("detail", detail);
    }

    public void showConfirm(String text, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener listener) {
        message("confirm", text).put("callBackId", listener == null ? null : listener.getCallBackId());
        confirmListener = listener != null ? listener : confirmListener;
    }

    public void showConfirm(String text, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(text, options, ConfirmTypes.Default, listener);
    }

    public void showConfirm(String text, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener listener,
            Map<Integer, String> buttonNames) {
        showConfirm(text, options, confirmTypes, listener);
        messages.get(messages.size() - 1).put("detail", detail);
    }

    public void showLoading(LocaleString text) {
        message("loading", text.toString());
    }

    public void hideLoading() {
        message("hideLoading", null);
    }

    private Map<String, Object> message(String type, String text) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put(type, text);
        messages.add(message);
        return message;
    }

    /** The platform opens the form: the stand-in keeps what it was opened with. */
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    /** Closes the form unless a plug-in's beforeClosed keeps it open. */
    public void close() {
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        plugins.forEach(plugin -> plugin.beforeClosed(event));
        closed = !event.isCancel();
    }

    /**
     * The entry grids as the client shows them: per row the entry's fields, and per declared column
     * the property of the field it shows, as the package-data listeners format it.
     */
    public Map<String, Object> grids() {
        Map<String, Object> grids = new LinkedHashMap<>();
        JSONObject controls = Metadata.file(metadataId()).getJSONObject("controls");
        for (String key : controls.keySet()) {
            if (!(controls.get(key) instanceof JSONObject) || !"entrygrid".equals(controls.getJSONObject(key).getString("type"))) {
                continue;
            }
            EntryGrid grid = getControl(key);
            JSONObject columns = controls.getJSONObject(key).getJSONObject("columns");
            List<Map<String, Object>> rows = new ArrayList<>();
            for (kd.bos.dataentity.entity.DynamicObject row : model.getDataEntity().getDynamicObjectCollection(key)) {
                Map<String, Object> values = Host.current().store().toRow(row);
                for (String column : columns.keySet()) {
                    FieldEdit edit = new FieldEdit();
                    edit.setKey(column);
                    edit.setFieldKey(columns.getString(column));
                    kd.bos.entity.datamodel.events.PackageDataEvent event = new kd.bos.entity.datamodel.events.PackageDataEvent(edit, row);
                    grid.getPackageDataListeners().forEach(listener -> listener.packageData(event));
                    values.put(column, event.isFormatted() ? event.getFormatValue() : row.get(edit.getFieldKey() + "." + column));
                }
                rows.add(values);
            }
            grids.put(key, rows);
        }
        return grids;
    }

    /**
     * Runs an operation as the platform does (one the form's "confirms" name asks first, and its
     * answer goes to the plug-ins' confirmCallBack): beforeDoOperation, which may cancel it; the
     * operation type bound to the key in the form's metadata ("save" writes the record, "delete"
     * removes it); then afterDoOperation.
     */
    public OperationResult invokeOperation(String operateKey) {
        JSONObject confirms = Metadata.file(metadataId()).getJSONObject("confirms");
        if (confirms != null && confirms.containsKey(operateKey)) {
            // an operation that asks first: the plug-ins get the answer under the operation's key
            showConfirm(confirms.getString(operateKey), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(operateKey, null));
            return null;
        }
        JSONObject bound = Metadata.file(metadataId()).getJSONObject("operations");
        FormOperate operate = new AbstractOperate(operateKey, bound.getString(operateKey) != null ? bound.getString(operateKey) : operateKey);
        if (this instanceof IListView) {
            operate.setListSelectedData(((IListView) this).getSelectedRows());
        }
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("operate", operateKey);
        operations.add(record);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.forEach(plugin -> plugin.beforeDoOperation(before));
        record.put("cancelled", before.isCancel());
        if (before.isCancel()) {
            return null;
        }
        apply(operate);
        OperationResult result = new OperationResult(true);
        record.put("success", result.isSuccess());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        plugins.forEach(plugin -> plugin.afterDoOperation(after));
        return result;
    }

    /** The operation's work: "save" writes the record, "delete" removes it, "refresh" reads it again and binds the form again; then the key's operation plug-ins. */
    protected void apply(FormOperate operate) {
        if ("save".equals(operate.getType())) {
            Host.current().store().save(model.getDataEntity());
        } else if ("delete".equals(operate.getType())) {
            Host.current().store().delete(getEntityId(), model.getDataEntity().getPkValue());
        } else if ("refresh".equals(operate.getType())) {
            if (formShowParameter.getPkId() != null) {
                model.setDataEntity(Host.current().store().load(getEntityId(), formShowParameter.getPkId()));
                model.setDataChanged(false);
            }
            plugins.forEach(plugin -> plugin.beforeBindData(new EventObject(this)));
            plugins.forEach(plugin -> plugin.afterBindData(new EventObject(this)));
        } else if (ReviseOperations.handles(operate.getType())) {
            ReviseOperations.apply(this, operate);
        }
        endOperationTransaction(operate.getOperateKey());
    }

    /** The operation plug-ins the form's metadata names for the operate key ("opPlugins": {key: [classes]}). */
    private void endOperationTransaction(String operateKey) {
        JSONObject opPlugins = Metadata.file(metadataId()).getJSONObject("opPlugins");
        if (opPlugins == null || opPlugins.getJSONArray(operateKey) == null) {
            return;
        }
        kd.bos.entity.plugin.args.EndOperationTransactionArgs args = new kd.bos.entity.plugin.args.EndOperationTransactionArgs(operateKey,
                new kd.bos.dataentity.entity.DynamicObject[] {model.getDataEntity()});
        for (Object name : opPlugins.getJSONArray(operateKey)) {
            try {
                ((kd.bos.entity.plugin.AbstractOperationServicePlugIn) Class.forName((String) name).getDeclaredConstructor().newInstance())
                        .endOperationTransaction(args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot create operation plug-in " + name, e);
            }
        }
    }

    public ConfirmCallBackListener confirmListener() {
        return confirmListener;
    }

    public List<Map<String, Object>> messages() {
        return messages;
    }

    public List<FormShowParameter> shownForms() {
        return shownForms;
    }

    /** The control states, with the keys of the controls each container drawn at runtime holds, unless its drawn metadata lists them. */
    public Map<String, Map<String, Object>> states() {
        controls.values().stream().filter(control -> control instanceof Container && !((Container) control).getItems().isEmpty())
                .forEach(container -> state(container.getKey()).putIfAbsent("items",
                        ((Container) container).getItems().stream().map(Control::getKey).toArray()));
        return states;
    }

    public boolean isRefreshed() {
        return refreshed;
    }

    public List<Map<String, Object>> operations() {
        return operations;
    }

    public Map<String, String> pageCacheValues() {
        return pageCache.all();
    }

    public Object returnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }
}
