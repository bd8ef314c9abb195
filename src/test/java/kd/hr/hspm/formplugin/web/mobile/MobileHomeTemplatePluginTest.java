/*
 * Tests the mobile employee file home page by running examples/mobhome.json through the host
 * runner, with an overrides object applied on top for user, actions, data or extensions. data()
 * rebuilds the data set from examples/mobhome-data.json with chosen entity tables swapped in, so a
 * test changes one table without repeating the rest. The assertions read the drawn header texts
 * and group cards from the view, the forms opened, messages and callback ids, the page cache, and
 * the rows the store inserted or updated. These rows include the approval bills built from pending
 * changes.
 */
package kd.hr.hspm.formplugin.web.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runs;
import kd.sdk.hr.hspm.formplugin.web.file.ermanfile.ext.service.employee.IMobileHomePluginService;

/** The mobile "my file" home page, run through the host runner on examples/mobhome.json. */
class MobileHomeTemplatePluginTest {
    /**
     * The base run script that every test starts from.
     */
    static final Path RUN = Path.of("examples/mobhome.json");

    /** An extension that opens person 1001 with scheme 52. */
    public static class AssignFile implements IMobileHomePluginService {
        @Override
        public Map<String, Object> openAssignMobileFile() {
            // Always opens person 1001 with scheme 52. Registered under the service interface's
            // class name in the extensions override, it supplies the person even for a user with
            // no linked person.
            return Map.of("personId", 1001L, "configId", 52L);
        }
    }

    static JSONObject run(String overrides) throws Exception {
        // overrides is JSON object text applied on top of the base script.
        return Runs.run(RUN, overrides);
    }

    static String text(JSONObject result, String key) {
        JSONObject state = result.getJSONObject("view").getJSONObject(key);
        // Returns null when the control was never given a state in the view; the unlinked-user
        // case relies on this.
        return state == null ? null : state.getString("text");
    }

    @Test
    void theHeaderAndTheGroupsAreDrawnAndAGroupOpensItsPage() throws Exception {
        // The base script's own actions run unchanged.
        JSONObject result = run("{}");

        // The four header texts are joined so one assertion covers them all. The name control also
        // carries the person number after two spaces.
        assertEquals("张三  P001 | 研发部 · 架构师 | 华南公司 | 部门负责人： 钱部长", text(result, "username") + " | " + text(result, "position") + " | "
                + text(result, "company") + " | " + text(result, "depname"));
        // The group cards sit four containers deep under the dynamic flex panel. The innermost
        // items array holds one card per group, in display order.
        JSONArray rows = result.getJSONObject("view").getJSONObject("flexpanelapdyn").getJSONArray("items").getJSONObject(0)
                .getJSONArray("items").getJSONObject(0).getJSONArray("items").getJSONObject(0).getJSONArray("items").getJSONObject(0).getJSONArray("items");
        assertEquals("infogroupcard_peraddress infogroupcard_percre infogroupcard_trialperiod",
                rows.getJSONObject(0).get("key") + " " + rows.getJSONObject(1).get("key") + " " + rows.getJSONObject(2).get("key"));
        // The trial period card's vec control is hidden.
        assertEquals(false, result.getJSONObject("view").getJSONObject("trialperiod-vec").get("visible"));
        // the address group opens; the trial period group does not
        JSONArray forms = result.getJSONArray("forms");
        // Exactly one form opens: the address page, with person 1001 in its custom parameters.
        assertEquals(1, forms.size());
        assertEquals("hspm_peraddress_mdv 1001 地址信息", forms.getJSONObject(0).get("formId") + " "
                + forms.getJSONObject(0).getJSONObject("customParams").get("person") + " " + forms.getJSONObject(0).get("caption"));
    }

    @Test
    void thePersonComesFromAnExtensionOrTheUsersPersonAndTheSchemeFromTheFileType() throws Exception {
        // User 8 has no linked person and no actions run. The error goes to the model's errorinfo
        // field, the content panel hides, and the header stays undrawn.
        JSONObject unlinked = run("{\"user\": {\"id\": 8}, \"actions\": []}");
        assertEquals("登录用户获取的人员ID为空。", unlinked.getJSONObject("model").get("errorinfo"));
        assertEquals(false, unlinked.getJSONObject("view").getJSONObject("contentflex").get("visible"));
        assertNull(text(unlinked, "username"));

        JSONObject assigned = run("{\"user\": {\"id\": 8}, \"actions\": [], \"extensions\": {\"" + IMobileHomePluginService.class.getName()
                + "\": [\"" + AssignFile.class.getName() + "\"]}}");
        // With the AssignFile extension, the same user gets person 1001 into the page cache from
        // the extension.
        assertEquals("1001 {}", assigned.getJSONObject("pageCache").get("personId") + " " + assigned.getJSONObject("pageCache").get("flexMap"));

        // a file of a type no scheme is registered for gets the default scheme (an empty one), with a tip
        JSONObject otherType = run("{\"actions\": [], \"data\": " + data("{\"hspm_ermanfile\": [{\"id\": 900, \"person\": 1001, \"filetype\": 11, \"businessstatus\": \"1\"}]}") + "}");
        assertEquals("{}", otherType.getJSONObject("pageCache").get("flexMap"));
        // Only the opening words of the tip are fixed.
        assertTrue(otherType.getJSONArray("messages").getJSONObject(0).getString("tip").startsWith("没有匹配的业务规则"));
    }

    @Test
    void nothingIsAddedOrSubmittedWhileABillIsInApproval() throws Exception {
        // A seeded bill with status D for person 1001 puts the file in approval. Adding a
        // certificate, changing the photo and submitting are then each attempted.
        JSONObject result = run("{\"actions\": [{\"click\": \"percre-addvec\"}, {\"set\": \"headsculpture\", \"value\": \"head/new.png\"}, {\"click\": \"submit\"}],"
                + " \"data\": " + data("{\"hspm_infoapproval\": [{\"id\": 9, \"person\": 1001, \"billstatus\": \"D\"}]}") + "}");

        // The refusal text shared by the add and submit attempts.
        String refused = "该审批单据已在审批流程中，无法新增审批单。";
        JSONArray messages = result.getJSONArray("messages");
        // The refusal is expected as a confirm at positions 0 and 3 of the message list; the
        // messages between are not checked.
        assertEquals(refused + " " + refused, messages.getJSONObject(0).get("confirm") + " " + messages.getJSONObject(3).get("confirm"));
        // No add form opens and no new bill is stored.
        assertTrue(result.getJSONArray("forms").isEmpty());
        assertTrue(result.getJSONObject("store").getJSONObject("inserted").isEmpty());
    }

    @Test
    void anAuditedAvatarChangeIsQueuedKeepsThePageOpenAndIsSubmittedAsABill() throws Exception {
        // Sets a new photo, tries to close, then submits, confirms, and lets the progress bar run
        // the submit.
        JSONObject result = run("{\"actions\": [{\"set\": \"headsculpture\", \"value\": \"head/new.png\"}, {\"close\": true},"
                + " {\"click\": \"submit\"}, {\"confirm\": \"Yes\"}, {\"progress\": \"progressbarap\"}]}");

        JSONArray messages = result.getJSONArray("messages");
        // Messages 2 and 3 carry the callback ids of the close confirm and the submit confirm;
        // message 4 reports success.
        assertEquals("HomePageCloseCallBack ApprovalSubmitCallBack 提交成功。", messages.getJSONObject(2).get("callBackId") + " "
                + messages.getJSONObject(3).get("callBackId") + " " + messages.getJSONObject(4).get("success"));
        // The close was intercepted while the change was pending, so the page is still open.
        assertFalse(result.getBooleanValue("closed"));
        // The submit inserts one approval bill. Its first entry row describes the photo change.
        JSONObject bill = result.getJSONObject("store").getJSONObject("inserted").getJSONArray("hspm_infoapproval").getJSONObject(0);
        JSONObject row = bill.getJSONArray("entryentity").getJSONObject(0);
        // The new bill has status B, and the photo falls under group number 0000, the file header
        // group.
        assertEquals("1001 B 0000", bill.get("person") + " " + bill.get("billstatus") + " " + row.get("firstgroupnum"));
        // one row per change, and who submitted it and when
        assertEquals("1001 hrpi_person headsculpture head/new.png", row.get("dataid") + " " + row.get("entityname") + " " + row.get("fieldname") + " " + row.get("newvalue"));
        assertEquals("picture 档案头部", row.get("fieldtype") + " " + row.get("firstgroup"));
        // User 7 is recorded as modifier. Only the presence of the modify time is checked, since
        // it is the run time.
        assertEquals("7 true", bill.get("modifier") + " " + (bill.get("modifytime") != null));
        // a new bill gets its number and creation time
        assertEquals("INFO-" + bill.get("id") + " true", bill.get("billno") + " " + (bill.get("createtime") != null));
        // The cached entries for group 0000 are cleared once they are in the bill. The person
        // itself is not updated directly.
        assertNull(result.getJSONObject("pageCache").get("0000-entrycache"));
        assertTrue(result.getJSONObject("store").getJSONObject("updated").isEmpty());
        // The submit button hides after submitting.
        assertEquals(false, result.getJSONObject("view").getJSONObject("submit").get("visible"));
    }

    @Test
    void aRejectedBillMarksItsGroupAndBringsBackItsChangesToResubmit() throws Exception {
        // Seeds bill 9 with status G and two entry rows. Only the first row has status true, and
        // only its certificate group is marked not passed.
        JSONObject result = run("{\"actions\": [{\"click\": \"submit\"}, {\"confirm\": \"Yes\"}], \"data\": " + data("{\"hspm_infoapproval\": [{\"id\": 9,"
                + " \"person\": 1001, \"billstatus\": \"G\", \"entryentity\": [{\"firstgroup\": \"证件信息\", \"firstgroupnum\": \"PERCRE\", \"status\": true, \"dataid\": 5001,"
                + " \"entityname\": \"hrpi_percre\", \"fieldname\": \"number\", \"fieldtype\": \"text\", \"newvalue\": \"X1\"}, {\"firstgroup\": \"地址信息\", \"firstgroupnum\": \"PERADDRESS\", \"dataid\": 4001}]}]}") + "}");

        JSONObject view = result.getJSONObject("view");
        assertEquals("true false", view.getJSONObject("percrenotpass").get("visible") + " " + view.getJSONObject("peraddressnotpass").get("visible"));
        // A confirm tells the user the approval did not pass and asks them to resubmit.
        assertEquals("您提交的档案信息审批不通过，请修改后重新提交。", result.getJSONArray("messages").getJSONObject(0).get("confirm"));
        JSONObject bill = result.getJSONObject("store").getJSONObject("updated").getJSONArray("hspm_infoapproval").getJSONObject(0);
        // Resubmitting updates bill 9 in place, back to status B, with both rows kept.
        assertEquals("9 B 2", bill.get("id") + " " + bill.get("billstatus") + " " + bill.getJSONArray("entryentity").size());
        // the changes come back under their groups and are written again as they were
        JSONObject row = bill.getJSONArray("entryentity").getJSONObject(0);
        // Every field of the first row comes back unchanged.
        assertEquals("证件信息 PERCRE 5001 hrpi_percre number text X1", row.get("firstgroup") + " " + row.get("firstgroupnum") + " " + row.get("dataid")
                + " " + row.get("entityname") + " " + row.get("fieldname") + " " + row.get("fieldtype") + " " + row.get("newvalue"));
    }

    /** The example's data with the entities given replaced. */
    static String data(String entities) throws Exception {
        // Reads the example data fresh on each call.
        JSONObject data = JSON.parseObject(Files.readString(Path.of("examples/mobhome-data.json")));
        // putAll replaces whole entity tables by key; tables that are not named keep the example's
        // rows.
        data.putAll(JSON.parseObject(entities));
        // Returned as text so it can be spliced into an overrides string.
        return data.toJSONString();
    }
}
