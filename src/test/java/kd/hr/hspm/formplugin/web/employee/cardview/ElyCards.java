package kd.hr.hspm.formplugin.web.employee.cardview;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** Opens a PC small or time-axis card page through the host runner on examples/elycard-data.json. */
final class ElyCards {
    private ElyCards() {
    }

    /**
     * @param groups "gname=field:type:displayname,..." per group, ';' between groups; the first field of a group names the dialog
     * @param data   entity rows in place of the data file's, as JSON members
     * @param extra  run file members besides these, such as "pageCache"
     */
    static JSONObject open(String plugin, String mapping, String groups, String data, String extra, String actions) throws Exception {
        JSONArray groupList = new JSONArray();
        for (String group : groups.split(";")) {
            String[] nameFields = group.split("=");
            JSONArray fields = new JSONArray();
            for (String field : nameFields[1].split(",")) {
                String[] parts = field.split(":");
                JSONObject f = new JSONObject(new java.util.LinkedHashMap<>(Map.of("number", parts[1], "type", parts[2], "displayname", parts[3], "pnumber", parts[0])));
                if (fields.isEmpty()) {
                    f.put("dialogpagenumber", "hspm_" + parts[0].substring(5) + "_dg");
                }
                fields.add(f);
            }
            groupList.add(Map.of("gname", nameFields[0], "fields", fields));
        }
        JSONObject seed = JSON.parseObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Path.of("examples/elycard-data.json")),
                java.nio.charset.StandardCharsets.UTF_8));
        seed.putAll(JSON.parseObject("{" + data + "}"));
        JSONObject run = new JSONObject();
        run.put("data", seed);
        run.put("user", Map.of("id", 7));
        run.put("form", "hspm_elycard");
        run.put("status", "EDIT");
        run.put("plugins", List.of("kd.hr.hspm.formplugin.web.employee.cardview." + plugin));
        run.put("customParams", Map.of("person", 1001, "employee", 2001, "depemp", 3001, "params", JSON.toJSONString(
                Map.of("groupname", "g", "mappingFormid", mapping, "groups", groupList))));
        run.put("actions", JSON.parseArray("[" + actions + "]"));
        run.putAll(JSON.parseObject("{" + extra + "}"));
        return Runs.run(run.toJSONString());
    }

    /** The texts of the labels drawn, in order. */
    static List<String> texts(JSONObject result) {
        List<String> texts = new ArrayList<>();
        collect(result.getJSONObject("view"), texts);
        return texts;
    }

    private static void collect(Object node, List<String> texts) {
        if (node instanceof JSONArray) {
            ((JSONArray) node).forEach(item -> collect(item, texts));
        } else if (node instanceof JSONObject) {
            JSONObject control = (JSONObject) node;
            if ("label".equals(control.getString("type"))) {
                texts.add(control.getString("name"));
            }
            control.values().forEach(value -> collect(value, texts));
        }
    }
}
