/*
 * Checks the personnel file header, its avatar and the more-superiors popup by building run
 * documents and reading the JSON result that Runs.run returns. The two header overloads start each
 * run from examples/filehead.json, then overlay the custom parameters, the parent form and its
 * page cache, the parameters and the actions that a test gives as JSON fragments. The state helper
 * reads one property of one control from the result's "view" object. The popup test builds its run
 * document inline instead, with ShowMoreSuperPlugin as its only plug-in.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.head;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** The file header, its avatar and the more-superiors popup, run through the host runner on examples/filehead.json. */
class HeadDrawPluginTest {
    /**
     * Passes "{}" as the parent page cache, so the parent starts with no cached entries.
     */
    static JSONObject header(String custom, String parent, String parameters, String actions) throws Exception {
        return header(custom, parent, "{}", parameters, actions);
    }

    /**
     * The template file is read on every call, so no run sees changes that an earlier call made to
     * the document.
     */
    static JSONObject header(String custom, String parent, String parentCache, String parameters, String actions) throws Exception {
        JSONObject run = JSON.parseObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Path.of("examples/filehead.json")),
                java.nio.charset.StandardCharsets.UTF_8));
        run.put("data", "examples/filehead-data.json");
        // The custom fragment holds object members without braces and is wrapped here; "" adds
        // nothing. The template must already hold "customParams" and "parent" objects, or these
        // lines throw a NullPointerException.
        run.getJSONObject("customParams").putAll(JSON.parseObject("{" + custom + "}"));
        run.getJSONObject("parent").put("form", parent);
        run.getJSONObject("parent").put("pageCache", JSON.parseObject(parentCache));
        run.put("parameters", JSON.parseObject(parameters));
        // The actions fragment holds comma-separated objects that are wrapped into an array; ""
        // gives an empty array, which is an open with no actions.
        run.put("actions", JSON.parseArray("[" + actions + "]"));
        return Runs.run(run.toJSONString());
    }

    /**
     * Gives null when the view holds no entry for the key. When it is concatenated into an
     * expected string, such a control reads as "null".
     */
    static Object state(JSONObject result, String key, String property) {
        JSONObject state = result.getJSONObject("view").getJSONObject(key);
        return state == null ? null : state.get(property);
    }

    @Test
    void theHeaderFillsItsSlotsHidesTheRestAndShowsSuperiorAndLeaderWithTips() throws Exception {
        // Here "{}" is the parameters argument, not a parent cache. The only action is a click on
        // moredepleader, which shows the popup checked below.
        JSONObject result = header("", "hspm_ermanfile", "{}", "{\"click\": \"moredepleader\"}");

        // Several states are joined with spaces so that one assertion covers a group of controls,
        // for example "李四 离职 #F5F5F5" for the name and the status text and colour.
        assertEquals("李四 离职 #F5F5F5", state(result, "name", "text") + " " + state(result, "businessstatus", "text") + " "
                + state(result, "businessstatus", "backColor"));
        assertEquals("司龄3.46年 false", state(result, "onerowtag1", "text") + " " + state(result, "onerowtag2", "visible"));
        assertEquals("kdfont kdfont-gongwenbao 架构师 false", state(result, "vectorap1", "fontClass") + " " + state(result, "vectoraplab1", "text") + " "
                + state(result, "vectorap2", "visible"));
        assertEquals("工号 :  E001 false", state(result, "twotag1", "text") + " " + state(result, "twotagcontext1", "text") + " " + state(result, "twotag2", "visible"));
        assertEquals("王经理 钱部长 false true", state(result, "supername", "text") + " " + state(result, "depname1", "text") + " "
                + state(result, "depname2", "visible") + " " + state(result, "moreinfoflex", "visible"));
        // The superior's tip lines are separated by \r\n, and "-" stands in the employment-type
        // line.
        assertEquals("部门：研发部\r\n岗位：架构师\r\n任职类型：-", ((JSONObject) state(result, "superimg", "ctlTips")).get("content"));
        // The popup is the first shown form. Its "supers" custom parameter is a JSON string, so it
        // is parsed here to count the two superiors.
        JSONObject popup = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("hspm_moresuper", popup.get("formId"));
        assertEquals(2, JSON.parseArray(popup.getJSONObject("customParams").getString("supers")).size());

        // The "params" value is a JSON array written as a string, which is why it is escaped
        // twice. It configures the single servicelength tag from hrpi_empentrel, and in preview
        // the tag reads 0.5 years instead of 3.46.
        JSONObject preview = header("\"preview\": \"preview\", \"params\": \"[{\\\"number\\\": \\\"servicelength\\\", \\\"source\\\": \\\"hrpi_empentrel\\\","
                + "\\\"configurable\\\": true, \\\"istagshow\\\": true}]\"", "hspm_ermanfile", "{}", "");
        assertEquals("司龄0.5年", state(preview, "onerowtag1", "text"));
    }

    @Test
    void aChangedAvatarIsSavedAndAClearedOneBecomesTheNameAvatar() throws Exception {
        // The parent cache carries hspm_openocr "true". The two set actions first change the
        // avatar to head/new.png and then clear it.
        JSONObject result = header("", "hspm_ermanfile", "{\"hspm_openocr\": \"true\"}",
                "{\"set\": \"headsculpture\", \"value\": \"head/new.png\"}, {\"set\": \"headsculpture\", \"value\": null}");

        assertEquals(true, state(result, "headsculpture", "enable"));
        // Each set gives its own row under the store's updated hrpi_person: row 0 holds the new
        // path, and row 1 holds the generated image.
        assertEquals("head/new.png", result.getJSONObject("store").getJSONObject("updated").getJSONArray("hrpi_person").getJSONObject(0).get("headsculpture"));
        // Only the data-URI prefix of a base64 SVG is checked, not the image itself.
        assertTrue(result.getJSONObject("store").getJSONObject("updated").getJSONArray("hrpi_person").getJSONObject(1).getString("headsculpture")
                .startsWith("data:image/svg+xml;base64,"));
    }

    @Test
    void inAuditTheChangeWaitsInTheHomePageCacheForReview() throws Exception {
        // With the parent form hspm_myermanfile, the same avatar change goes to review instead of
        // to the store.
        JSONObject result = header("", "hspm_myermanfile", "{}", "{\"set\": \"headsculpture\", \"value\": \"head/new.png\"}");

        assertEquals("[{\"tip\":\"修改后的头像需先提交审核，审核通过后方可生效。\"}]", result.getString("messages"));
        // The parent's "0000-entrycache" entry is a JSON array string. Its first item pairs the
        // new path with the stored one, head/li.png.
        assertEquals("head/new.png head/li.png", JSON.parseArray(result.getJSONObject("parent").getJSONObject("pageCache").getString("0000-entrycache")).getJSONObject(0)
                .getString("newvalue") + " " + JSON.parseArray(result.getJSONObject("parent").getJSONObject("pageCache").getString("0000-entrycache")).getJSONObject(0).getString("oldvalue"));
        // Nothing is written to the store while the change waits for review.
        assertEquals("{}", result.getJSONObject("store").getString("updated"));

        // Holds one pending headsculpture change of hrpi_person row 1, in the shape that the cache
        // entry takes.
        String pending = JSON.toJSONString(java.util.List.of(java.util.Map.of("dataid", 1, "fieldname", "headsculpture", "entityName", "hrpi_person")));
        // Clearing the avatar while that change is pending empties the parent's page cache.
        JSONObject cleared = header("", "hspm_myermanfile", JSON.toJSONString(java.util.Map.of("0000-entrycache", pending)), "{}", "{\"set\": \"headsculpture\", \"value\": null}");
        assertEquals("{}", cleared.getJSONObject("parent").getString("pageCache"));
        // Only one hspm_infoapprovalcache row is inserted, with the expected id and personid 1001.
        assertEquals("{\"hspm_infoapprovalcache\":[{\"id\":2147483649,\"personid\":1001}]}",
                cleared.getJSONObject("store").getString("inserted"));
    }

    @Test
    void theAvatarIsEditableOnlyForAnActiveMainFile() throws Exception {
        // Each run overrides one custom parameter of the template, and either override leaves the
        // avatar disabled.
        assertEquals(false, state(header("\"businessstatus\": \"-1\"", "hspm_ermanfile", "{}", ""), "headsculpture", "enable"));
        assertEquals(false, state(header("\"filetypenumber\": \"1020_S\"", "hspm_ermanfile", "{}", ""), "headsculpture", "enable"));
    }

    @Test
    void thePopupDrawsAtMostTenSuperiorsInOrderAndHidesAnEmptySection() throws Exception {
        // Builds a JSON array of 12 superiors named 上级1 to 上级12, with a comma before every item
        // but the first.
        StringBuilder supers = new StringBuilder("[");
        for (int i = 1; i <= 12; i++) {
            supers.append(i > 1 ? "," : "").append("{\"name\": \"上级").append(i).append("\"}");
        }
        // JSON.toJSONString quotes the array text, so "supers" arrives as a string, as it does
        // from the header's click.
        JSONObject result = Runs.run("{\"user\": {\"id\": 7}, \"form\": \"hspm_moresuper\", \"status\": \"VIEW\","
                + "\"plugins\": [\"kd.hr.hspm.formplugin.web.schedule.draw.head.ShowMoreSuperPlugin\"], \"customParams\": {\"supers\": "
                + JSON.toJSONString(supers.append(']').toString()) + "}}");

        JSONObject cards = result.getJSONObject("view").getJSONObject("content1");
        // Only 10 of the 12 superiors become cards.
        assertEquals(10, cards.getJSONArray("items").size());
        // The first card's nested path leads to 上级1, which shows that the input order is kept.
        assertEquals("上级1", cards.getJSONArray("items").getJSONObject(0).getJSONArray("items").getJSONObject(1).getJSONArray("items").getJSONObject(0).get("name"));
        // The run passes no leader data, and the depleader section is hidden.
        assertEquals(false, state(result, "depleader", "visible"));
    }
}
