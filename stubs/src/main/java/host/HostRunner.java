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
import kd.bos.entity.datamodel.events.ImportBasedataSearchItem;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;

/**
 * The start: plays the platform's part for one run file. It seeds the store, opens the form with
 * its plug-ins as the platform does, applies the actions in order and prints one JSON document of
 * what came of it.
 *
 * A run file holds: "data" (entity: rows, or a file beside the run file that holds such an object;
 * a rows value may also name a file), "form", "plugins", "status" (ADDNEW, EDIT, VIEW), "pk",
 * "customParams", "pageCache", "parent" ({"form": ..}) and "actions", each one of
 * {"set": field, "value": v}, {"click": key}, {"operate": operateKey},
 * {"upload": panelKey, "files": [..]}, {"remove": panelKey, "files": [..]} and
 * {"import": {baseEntity: [ids]}}.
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
        Object data = run.get("data");
        JSONObject seed = data instanceof String ? read(dir.resolve((String) data)) : (JSONObject) data;
        for (String entity : seed == null ? List.<String>of() : seed.keySet()) {
            Object rows = seed.get(entity);
            host.store().seed(entity, rows instanceof String ? JSON.parseArray(Files.readString(dir.resolve((String) rows))) : (List<?>) rows);
        }

        FormView view = open(run);
        JSONObject result = new JSONObject(true);
        List<String> errors = new ArrayList<>();
        Map<String, Object> imported = new LinkedHashMap<>();
        JSONArray actions = run.getJSONArray("actions");
        for (int i = 0; actions != null && i < actions.size(); i++) {
            try {
                act(view, actions.getJSONObject(i), imported);
            } catch (KDBizException e) {
                errors.add(e.getMessage());
            }
        }

        result.put("form", view.getFormShowParameter().getFormId());
        result.put("status", view.getStatus());
        result.put("model", host.store().toRow(view.getModel().getDataEntity()));
        result.put("view", view.states());
        result.put("pageCache", view.pageCacheValues());
        result.put("operations", view.operations());
        result.put("returnData", view.returnData());
        result.put("closed", view.isClosed());
        if (!imported.isEmpty()) {
            result.put("import", imported);
        }
        result.put("errors", errors);
        result.put("log", host.logLines());
        result.put("store", host.store().journal());
        return result;
    }

    /** Opens the form: plug-ins, initialize, registerListener, the record, beforeBindData, afterBindData. */
    private static FormView open(JSONObject run) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(run.getString("form"));
        parameter.setStatus(OperationStatus.valueOf(run.getString("status") != null ? run.getString("status") : "ADDNEW"));
        parameter.setPkId(run.get("pk"));
        if (run.containsKey("customParams")) {
            parameter.getCustomParams().putAll(run.getJSONObject("customParams"));
        }
        FormView view = new FormView(parameter);
        if (run.containsKey("parent")) {
            FormShowParameter parentParameter = new FormShowParameter();
            parentParameter.setFormId(run.getJSONObject("parent").getString("form"));
            view.setParentView(new FormView(parentParameter));
        }
        JSONObject pageCache = run.getJSONObject("pageCache");
        for (String key : pageCache == null ? List.<String>of() : pageCache.keySet()) {
            view.getPageCache().put(key, pageCache.getString(key));
        }
        for (Object name : run.getJSONArray("plugins")) {
            try {
                view.addPlugin((AbstractFormPlugin) Class.forName((String) name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot create plug-in " + name, e);
            }
        }
        EventObject event = new EventObject(view);
        view.plugins().forEach(AbstractFormPlugin::initialize);
        view.plugins().forEach(plugin -> plugin.registerListener(event));
        Store store = Host.current().store();
        DynamicObject dataEntity = parameter.getPkId() == null ? store.newObject(view.getEntityId())
                : store.load(view.getEntityId(), parameter.getPkId());
        if (dataEntity == null) {
            throw new IllegalArgumentException("no " + view.getEntityId() + " row with pk " + parameter.getPkId());
        }
        ((FormDataModel) view.getModel()).setDataEntity(dataEntity);
        view.plugins().forEach(plugin -> plugin.beforeBindData(event));
        view.plugins().forEach(plugin -> plugin.afterBindData(event));
        return view;
    }

    private static void act(FormView view, JSONObject action, Map<String, Object> imported) {
        if (action.containsKey("set")) {
            view.getModel().setValue(action.getString("set"), action.get("value"));
        } else if (action.containsKey("click")) {
            Control control = control(view, action.getString("click"));
            view.plugins().forEach(plugin -> plugin.click(new EventObject(control)));
        } else if (action.containsKey("operate")) {
            view.invokeOperation(action.getString("operate"));
        } else if (action.containsKey("upload")) {
            ((AttachmentPanel) control(view, action.getString("upload"))).upload(action.getJSONArray("files").toArray());
        } else if (action.containsKey("remove")) {
            ((AttachmentPanel) control(view, action.getString("remove"))).remove(action.getJSONArray("files").toArray());
        } else if (action.containsKey("import")) {
            Map<ImportBasedataSearchItem, List<Object>> searchResult = new LinkedHashMap<>();
            action.getJSONObject("import").forEach((entity, ids) -> searchResult.put(new ImportBasedataSearchItem(entity), new ArrayList<>((List<?>) ids)));
            QueryImportBasedataEventArgs args = new QueryImportBasedataEventArgs(searchResult);
            view.plugins().forEach(plugin -> plugin.queryImportBasedata(args));
            searchResult.forEach((item, ids) -> imported.put(item.getEntityNumber(), ids));
        } else {
            throw new IllegalArgumentException("unknown action " + action);
        }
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
