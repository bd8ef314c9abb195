/*
 * Builds one host run for a single card-view plugin and reads the drawn cards back out of the
 * result. open expands short descriptions into the page's params string, the permission list, the
 * data seed and the action list, so each test states only the plugin, entity, fields and what
 * differs. texts and control walk the control trees of the content panels, and deleted reads the
 * rows the run removed from the store. Each run is made as user 7, in VIEW status, on a page named
 * after the entity.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.cardview;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** Opens a card page through the host runner on examples/cardview-data.json and reads the cards it drew. */
final class Cards {
    static final long EMPLOYEE = 3000000001L;

    private Cards() {
    }

    /**
     * @param fields  the info group's fields, "number:type:displayname" comma separated
     * @param custom  custom params besides "params", as JSON members
     * @param perms   permission items the user holds on the page
     * @param data    entity rows in place of the data file's, as JSON members
     */
    static JSONObject open(String plugin, String mapping, String fields, String custom, List<String> perms, String data, String actions)
            throws Exception {
        // Drops the first five characters of the entity number: hrpi_emrgcontact gives
        // hspm_emrgcontact_dv, and the dialog page becomes hspm_emrgcontact_dg.
        String form = "hspm_" + mapping.substring(5) + "_dv";
        JSONArray groupFields = new JSONArray();
        // Each description needs three colon-separated parts, or parts[2] throws; every field is
        // tied to the mapped entity through pnumber.
        for (String field : fields.split(",")) {
            String[] parts = field.split(":");
            groupFields.add(Map.of("number", parts[0], "type", parts[1], "displayname", parts[2], "pnumber", mapping));
        }
        // params goes into customParams as a JSON string, and all fields sit in one group named g.
        String params = JSON.toJSONString(Map.of("pagenumber", form, "mappingFormid", mapping, "dialogpagenumber", form.replace("_dv", "_dg"),
                "groups", List.of(Map.of("gname", "g", "fields", groupFields))));
        JSONArray permissions = new JSONArray();
        // Each item is granted on the page for all orgs.
        perms.forEach(item -> permissions.add(Map.of("entity", form, "item", item, "orgs", "all")));
        JSONObject seed = JSON.parseObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Path.of("examples/cardview-data.json")),
                java.nio.charset.StandardCharsets.UTF_8));
        // Members in data replace whole top-level entries of the seed, so "hrpi_empentrel": []
        // empties that entity; an empty data string leaves the file's rows as they are.
        seed.putAll(JSON.parseObject("{" + data + "}"));
        JSONObject customParams = JSON.parseObject("{" + custom + "}");
        // Set after parsing custom, so a params member given in custom is overwritten.
        customParams.put("params", params);
        JSONObject run = new JSONObject();
        run.put("data", seed);
        run.put("user", Map.of("id", 7));
        run.put("permissions", permissions);
        run.put("form", form);
        run.put("status", "VIEW");
        run.put("plugins", List.of("kd.hr.hspm.formplugin.web.schedule.draw.cardview." + plugin));
        run.put("customParams", customParams);
        run.put("actions", JSON.parseArray("[" + actions + "]"));
        return Runs.run(run.toJSONString());
    }

    /** The texts of the labels drawn into the page's content panel, in order. */
    static List<String> texts(JSONObject result) {
        // Gathers labels from every view state whose key starts with contentap, in the view
        // object's iteration order.
        List<String> texts = new ArrayList<>();
        for (Map.Entry<String, Object> state : result.getJSONObject("view").entrySet()) {
            if (state.getKey().startsWith("contentap")) {
                collect(((JSONObject) state.getValue()).get("items"), texts, null);
            }
        }
        return texts;
    }

    /** The drawn control of that key. */
    static JSONObject control(JSONObject result, String key) {
        List<JSONObject> found = new ArrayList<>();
        for (Map.Entry<String, Object> state : result.getJSONObject("view").entrySet()) {
            if (state.getKey().startsWith("contentap")) {
                // Reuses the walk with a visitor and a throwaway text list, keeping every control
                // whose key matches; the first match is returned, or null when there is none.
                collect(((JSONObject) state.getValue()).get("items"), new ArrayList<>(), control -> {
                    if (key.equals(control.getString("key"))) {
                        found.add(control);
                    }
                });
            }
        }
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Arrays are walked element by element. Objects are passed to the visitor, add their name if
     * they are labels, and then recurse into their own items. Anything else, including null, ends
     * the branch, so a label's name comes before the names of its children.
     */
    private static void collect(Object node, List<String> texts, java.util.function.Consumer<JSONObject> visitor) {
        if (node instanceof JSONArray) {
            ((JSONArray) node).forEach(item -> collect(item, texts, visitor));
        } else if (node instanceof JSONObject) {
            JSONObject control = (JSONObject) node;
            if (visitor != null) {
                visitor.accept(control);
            }
            if ("label".equals(control.getString("type"))) {
                texts.add(control.getString("name"));
            }
            collect(control.get("items"), texts, visitor);
        }
    }

    static JSONArray deleted(JSONObject result, String entity) {
        JSONArray rows = result.getJSONObject("store").getJSONObject("deleted").getJSONArray(entity);
        // An entity with no deletions gives an empty array, so callers can check a size of 0.
        return rows == null ? new JSONArray() : rows;
    }
}
