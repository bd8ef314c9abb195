package kd.hr.hspm.formplugin.web.schedule.draw.dialogform;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** Opens an edit dialog of the employee file through the host runner on examples/dialog-data.json. */
public final class Dialogs {
    private Dialogs() {
    }

    /**
     * @param plugin  the plug-in's class name below kd.hr.hspm.formplugin.web.schedule
     * @param form    the dialog form, e.g. hspm_emrgcontact_dg
     * @param mapping the entity the info group maps to
     * @param fields  the group's fields, "number:type:displayname[:flags[:refkey[:max]]]" comma separated; flags r required, l locked
     * @param custom  custom params besides "params", as JSON members
     * @param data    entity rows in place of the data file's, as JSON members
     */
    public static JSONObject open(String plugin, String form, String mapping, String fields, String status, String custom, String data,
            String actions) throws Exception {
        return Runs.run(build(plugin, form, mapping, fields, status, custom, data, actions).toJSONString());
    }

    /** The run file open runs. */
    public static JSONObject build(String plugin, String form, String mapping, String fields, String status, String custom, String data,
            String actions) throws Exception {
        JSONArray groupFields = new JSONArray();
        for (String field : fields.split(",")) {
            String[] parts = field.split(":");
            String flags = parts.length > 3 ? parts[3] : "";
            Map<String, Object> spec = new LinkedHashMap<>(Map.of("number", parts[0], "type", parts[1], "displayname", parts[2], "pnumber", mapping,
                    "isedit", !flags.contains("l"), "isrequired", flags.contains("r")));
            if (parts.length > 4) {
                spec.put("refkey", parts[4]);
            }
            if (parts.length > 5) {
                spec.put("max", parts[5]);
            }
            groupFields.add(spec);
        }
        String params = JSON.toJSONString(Map.of("pagenumber", form.replace("_dg", "_dv"), "mappingFormid", mapping, "dialogpagenumber", form,
                "groupname", "组", "groups", List.of(Map.of("gname", "组", "fields", groupFields))));
        JSONObject seed = JSON.parseObject(new String(Files.readAllBytes(Path.of("examples/dialog-data.json")), StandardCharsets.UTF_8));
        seed.putAll(JSON.parseObject("{" + data + "}"));
        JSONObject customParams = JSON.parseObject("{" + custom + "}");
        customParams.put("params", params);
        JSONArray permissions = new JSONArray();
        List.of("4715a0df000000ac", "47156aff000000ac").forEach(item -> permissions.add(Map.of("entity", form, "item", item, "orgs", "all")));
        JSONObject run = new JSONObject();
        run.put("data", seed);
        run.put("user", Map.of("id", 7));
        run.put("permissions", permissions);
        run.put("form", form);
        run.put("status", status);
        run.put("plugins", List.of("kd.hr.hspm.formplugin.web.schedule." + plugin));
        run.put("parent", Map.of("form", form.replace("_dg", "_dv")));
        run.put("customParams", customParams);
        run.put("actions", JSON.parseArray("[" + actions + "]"));
        return run;
    }

    /** The rows the run inserted (or updated) in the entity. */
    public static JSONArray rows(JSONObject result, String change, String entity) {
        JSONArray rows = result.getJSONObject("store").getJSONObject(change).getJSONArray(entity);
        return rows == null ? new JSONArray() : rows;
    }
}
