/*
 * Checks the mobile card pages that draw each of a person's records as a card of labels inside a
 * content panel. texts walks the returned view tree depth first from a named panel and collects
 * every label's name in order, so assertions compare the whole visible text sequence of all cards.
 * The tests run the address example file and, by overriding form, plug-in, params and data, other
 * card plug-ins. They cover card order, confirmed deletion and its refusals, pending changes shown
 * on a card, dialogs opened from a card or the add menu, and blocking while an approval bill is in
 * process.
 */
package kd.hr.hspm.formplugin.web.mobile.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** The mobile cards, run through the host runner on examples/peraddress-mobcard.json. */
class MobCardsTest {
    static final Path RUN = Path.of("examples/peraddress-mobcard.json");

    static JSONObject run(String overrides) throws Exception {
        return Runs.run(RUN, overrides);
    }

    /**
     * Throws NullPointerException when the view has no control under the given panel name.
     */
    static List<String> texts(JSONObject result, String flex) {
        List<String> texts = new ArrayList<>();
        collect(result.getJSONObject("view").getJSONObject(flex), texts);
        return texts;
    }

    /**
     * Adds a label's name before visiting its items, so the list follows document order;
     * non-object items are skipped, and a control without items ends that branch.
     */
    private static void collect(JSONObject control, List<String> texts) {
        if ("label".equals(control.getString("type"))) {
            texts.add(control.getString("name"));
        }
        JSONArray items = control.getJSONArray("items");
        for (int i = 0; items != null && i < items.size(); i++) {
            if (items.get(i) instanceof JSONObject) {
                collect(items.getJSONObject(i), texts);
            }
        }
    }

    @Test
    void addressCardsNewestFirstAndAConfirmedDeleteLeavesOne() throws Exception {
        // An explicit empty action list replaces the file's default actions, so both address cards
        // show before anything is deleted, the newer one first.
        assertEquals(List.of("现居住地址", "国家：", "中国", "详细地址：", "广州天河", "删除", "家庭地址", "国家：", "中国", "详细地址：", "深圳南山", "删除"),
                texts(run("{\"actions\": []}"), "peraddresscontentflex"));

        // With no override the file's own actions run and delete record 4001, leaving one card;
        // the success message is second, after the confirmation step's message.
        JSONObject deleted = run("{}");

        assertEquals(List.of("现居住地址", "国家：", "中国", "详细地址：", "广州天河", "删除"), texts(deleted, "peraddresscontentflex"));
        assertEquals(4001, deleted.getJSONObject("store").getJSONObject("deleted").getJSONArray("hrpi_peraddress").getJSONObject(0).get("id"));
        assertEquals("删除成功", deleted.getJSONArray("messages").getJSONObject(1).get("message"));
    }

    @Test
    void everyCardPageDrawsItsRecordsIntoItsOwnContentPanel() throws Exception {
        // Each entry gives the plug-in, the suffix that names both the hrpi_ entity and the
        // content panel, and the field to show; an optional fourth value is the expected text when
        // the card formats the field itself, as the job relation shows its start date as an open
        // range.
        String[][] cards = {{"ContactMobCardPlugin", "familymemb", "name"}, {"EmpJobRelMobCardPlugin", "empjobrel", "startdate", "2020-01-01 ~ "},
                {"FertilityInfoMobCardPlugin", "fertilityinfo", "procreatmode"}, {"PerHobbyMobCardPlugin", "perhobby", "hobby"},
                {"LanguageSkillsMobCardPlugin", "languageskills", "grade"}, {"PreWorkExpMobCardPlugin", "preworkexp", "unitname"},
                {"RsmprosklMobCardPlugin", "rsmproskl", "name"}, {"WorkPlaceMobCardPlugin", "baselocation", "location"}};
        for (String[] card : cards) {
            String entity = "hrpi_" + card[1];
            // One row per card with person 1001, employee 2001 and startdate; putIfAbsent keeps
            // the existing startdate for the job card instead of overwriting it with X.
            JSONObject row = JSON.parseObject("{\"id\": 8801, \"boid\": 8801, \"person\": 1001, \"employee\": 2001, \"iscurrentversion\": true,"
                    + " \"datastatus\": \"1\", \"startdate\": \"2020-01-01\"}");
            row.putIfAbsent(card[2], "X");
            // One group with one field of the card's entity becomes the params string, and
            // mappingFormid names that entity.
            JSONObject params = JSON.parseObject("{\"groups\": [{\"gname\": \"组\", \"fields\": [{\"displayname\": \"名\"}]}]}");
            params.put("mappingFormid", entity);
            params.getJSONArray("groups").getJSONObject(0).getJSONArray("fields").getJSONObject(0).fluentPut("number", card[2]).put("pnumber", entity);
            JSONObject overrides = JSON.parseObject("{\"form\": \"hspm_mobcard\", \"customParams\": {\"person\": 1001, \"employee\": 2001}, \"actions\": []}");
            overrides.put("plugins", List.of("kd.hr.hspm.formplugin.web.mobile.schedule.draw.cardview." + card[0]));
            overrides.put("data", Map.of(entity, List.of(row), "hrpi_person", List.of(Map.of("id", 1001)), "hrpi_employee", List.of(Map.of("id", 2001))));
            overrides.getJSONObject("customParams").put("params", params.toJSONString());

            // The plug-in name is the assertion message, so a failure shows which card did not
            // draw its value.
            assertTrue(texts(run(overrides.toJSONString()), card[1] + "contentflex").contains(card.length > 3 ? card[3] : "X"), card[0]);
        }
    }

    @Test
    void aDateChangedOnTheMobileFormAndPendingShowsAsADateOnItsCard() throws Exception {
        // A pending enddate change for the stored record, as the home page cache keeps it, with
        // the new value as a number.
        String pending = "[{\"dataid\": 4000000562, \"entityName\": \"hrpi_preworkexp\", \"fieldname\": \"enddate\", \"fieldtype\": \"DateProp\", \"newvalue\": 1430352000000}]";
        JSONObject overrides = JSON.parseObject("{\"form\": \"hspm_mobcard\", \"customParams\": {\"person\": 1001, \"employee\": 2001,"
                + " \"params\": \"{\\\"groupname\\\": \\\"工作经历\\\", \\\"mappingFormid\\\": \\\"hrpi_preworkexp\\\", \\\"groups\\\": [{\\\"gname\\\": \\\"工作经历\\\", \\\"fields\\\": ["
                + "{\\\"number\\\": \\\"startdate\\\", \\\"type\\\": \\\"date\\\", \\\"pnumber\\\": \\\"hrpi_preworkexp\\\"},"
                + " {\\\"number\\\": \\\"enddate\\\", \\\"type\\\": \\\"date\\\", \\\"pnumber\\\": \\\"hrpi_preworkexp\\\"}]}]}\"},"
                + " \"plugins\": [\"kd.hr.hspm.formplugin.web.mobile.schedule.draw.cardview.PreWorkExpMobCardPlugin\"], \"actions\": [],"
                + " \"data\": {\"hrpi_preworkexp\": [{\"id\": 4000000562, \"boid\": 4000000562, \"person\": 1001, \"employee\": 2001, \"iscurrentversion\": true, \"datastatus\": \"1\","
                + " \"startdate\": \"2011-07-01\", \"enddate\": \"2015-03-01\"}], \"hrpi_person\": [{\"id\": 1001}], \"hrpi_employee\": [{\"id\": 2001}]}}");
        // The parent is the home page, and the cache key is the group name from params plus
        // -entrycache.
        overrides.put("parent", Map.of("form", "hspm_moberhome", "pageCache", Map.of("工作经历-entrycache", pending)));

        // The card must show the pending end date 2015-04-30 from the cache instead of the stored
        // 2015-03-01, drawn as a date although the cached value is a number.
        assertTrue(texts(run(overrides.toJSONString()), "preworkexpcontentflex").contains("2011-07-01 ~ 2015-04-30"));
    }

    @Test
    void aCardOpensItsDialogAndTheMenuItemAdds() throws Exception {
        // cflext4002 clicks the card of record 4002 and mbaritemap the add menu item; forms lists
        // each opened form in click order.
        JSONArray forms = run("{\"actions\": [{\"click\": \"cflext4002\"}, {\"click\": \"mbaritemap\"}]}").getJSONArray("forms");

        assertEquals("hspm_peraddress_mdg 4002 cus_view", forms.getJSONObject(0).get("formId") + " "
                + forms.getJSONObject(0).getJSONObject("customParams").get("pkid") + " " + forms.getJSONObject(0).getJSONObject("customParams").get("cus_status"));
        assertEquals("cus_addnew", forms.getJSONObject(1).getJSONObject("customParams").get("cus_status"));
    }

    @Test
    void deleteKeysOutsideThePageAndMainCredentialsAreRefused() throws Exception {
        // The delete key names record 4003, which has no card on this page, so even after
        // confirming it is refused and nothing is deleted.
        JSONObject forged = run("{\"actions\": [{\"click\": \"del:hrpi_peraddress:4003\"}, {\"confirm\": \"Yes\"}]}");
        assertEquals("非法删除", forged.getJSONArray("messages").getJSONObject(1).get("error"));
        assertTrue(forged.getJSONObject("store").getJSONObject("deleted").isEmpty());

        // Switches to the certificate card plug-in with its own params; deleting 5001, the main
        // credential, gives the only message and both cards stay.
        JSONObject percre = run("{\"form\": \"hspm_percre_mdv\", \"plugins\": [\"kd.hr.hspm.formplugin.web.mobile.schedule.draw.cardview.PercreMobCardPlugin\"],"
                + " \"customParams\": {\"person\": 1001, \"params\": \"{\\\"groupname\\\": \\\"证件\\\", \\\"mappingFormid\\\": \\\"hrpi_percre\\\", \\\"groups\\\": [{\\\"gname\\\": \\\"证件\\\", \\\"fields\\\": ["
                + "{\\\"number\\\": \\\"credentialstype\\\", \\\"displayname\\\": \\\"证件类型\\\", \\\"pnumber\\\": \\\"hrpi_percre\\\"},"
                + "{\\\"number\\\": \\\"ismajor\\\", \\\"displayname\\\": \\\"主证件\\\", \\\"pnumber\\\": \\\"hrpi_percre\\\"},"
                + "{\\\"number\\\": \\\"percardname\\\", \\\"displayname\\\": \\\"姓名\\\", \\\"pnumber\\\": \\\"hrpi_percre\\\"},"
                + "{\\\"number\\\": \\\"number\\\", \\\"displayname\\\": \\\"证件号\\\", \\\"pnumber\\\": \\\"hrpi_percre\\\"}]}]}\"},"
                + " \"actions\": [{\"click\": \"del:hrpi_percre:5001\"}]}");
        // The second card shows an empty label where the first shows 主证件, so only the main
        // credential carries that mark.
        assertEquals(List.of("身份证", "主证件", "姓名", "李四", "证件号", "440300199001011234", "删除", "护照", "", "姓名", "LI SI", "证件号", "E1234", "删除"),
                texts(percre, "percrecontentflex"));
        assertEquals("[{\"error\":\"主证件不可删除。\"}]", percre.getString("messages"));
    }

    @Test
    void noNewRecordWhileAnApprovalBillIsInProcess() throws Exception {
        // An approval bill with billstatus D for person 1001 blocks the add menu item: only the
        // confirm message appears and no form opens.
        JSONObject result = run("{\"data\": {\"hspm_infoapproval\": [{\"id\": 9, \"person\": 1001, \"billstatus\": \"D\"}], \"hrpi_person\": [{\"id\": 1001}]},"
                + " \"actions\": [{\"click\": \"mbaritemap\"}]}");

        assertEquals("[{\"confirm\":\"该审批单据已在审批流程中，无法新增审批单。\"}]", result.getString("messages"));
        assertTrue(result.getJSONArray("forms").isEmpty());
    }
}
