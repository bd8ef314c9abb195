/*
 * Runs the approval pages on change items and the infoapproval sample data. The field grid groups
 * items into rows and copies ticks back to the parent bill's entry. The attachment grid shortens
 * paths and opens a viewer panel. The bill list builds titles, and the mobile submit page checks
 * permission before opening records.
 */
package kd.hr.hspm.formplugin.web.approval;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** A3–A6: the field and attachment approval grids, the bill list titles and the mobile submit page. */
class ApprovalFormsTest {
    /**
     * Record 501 has two changed items; 11 is flagged as changed, with status true, and 12 has
     * status false. Record 502 has two items, 13 and 14, marked isdel, and item 14 has no old
     * value.
     */
    static final String ITEMS = "[{\"entryid\": 11, \"dataid\": 501, \"id\": 11, \"displayname\": \"手机\", \"oldvalue\": \"1380\", \"newvalue\": \"1390\", \"change\": true, \"status\": true},"
            + "{\"entryid\": 12, \"dataid\": 501, \"id\": 12, \"displayname\": \"邮箱\", \"oldvalue\": \"a@x\", \"newvalue\": \"b@x\", \"status\": false},"
            + "{\"entryid\": 13, \"dataid\": 502, \"id\": 13, \"displayname\": \"手机\", \"oldvalue\": \"1370\", \"isdel\": true},"
            + "{\"entryid\": 14, \"dataid\": 502, \"id\": 14, \"displayname\": \"邮箱\", \"isdel\": true}]";

    /**
     * The grid opens under parent bill 1001, and billStatus decides whether the status column or
     * the result column is shown.
     */
    static JSONObject fieldApproval(String billStatus, String actions) throws Exception {
        return Runs.run("{\"data\": \"examples/infoapproval-data.json\", \"form\": \"hspm_groupfieldapproval\","
                + "\"parent\": {\"form\": \"hspm_infoapproval\", \"pk\": 1001},"
                + "\"customParams\": {\"billstatus\": \"" + billStatus + "\", \"isMyInfoapproval\": false, \"data\": " + ITEMS + "},"
                + "\"plugins\": [\"kd.hr.hspm.formplugin.web.approval.InfoGroupApprovalPlugin\"], \"actions\": [" + actions + "]}");
    }

    static List<Object> column(JSONObject result, String field) {
        return result.getJSONObject("model").getJSONArray("entryentity").stream().map(row -> ((JSONObject) row).get(field)).collect(Collectors.toList());
    }

    @Test
    void changedItemsAreRowsAndDeletedOnesMergePerRecord() throws Exception {
        JSONObject result = fieldApproval("B", "");

        // Each changed item of 501 becomes its own row with type 0. Record 502's deleted items
        // merge into one type-2 row, with names and old values joined by CRLF and the missing old
        // value shown as "-".
        assertEquals(List.of("0", "0", "2"), column(result, "operatetype"));
        assertEquals(List.of("手机", "邮箱", "手机\r\n邮箱"), column(result, "fieldname"));
        assertEquals(List.of("1380", "a@x", "1370\r\n-"), column(result, "oldvalue"));
        // Only row 0, whose item is flagged as changed, gets its new value colored.
        assertEquals("[{\"fieldKey\":\"newvalue\",\"foreColor\":\"#FF991C\",\"row\":0}]",
                result.getJSONObject("view").getJSONObject("entryentity").getString("cellStyles"));
        assertEquals(false, result.getJSONObject("view").getJSONObject("result").get("visible"));
    }

    @Test
    void aStatusTickGoesToTheBillsRowsOfThatItem() throws Exception {
        // Row 2 is the merged row of items 13 and 14, so its tick sets both bill rows. With row 0
        // already ticked in the data, all four bill rows end up true.
        JSONObject result = fieldApproval("B", "{\"setRow\": \"status\", \"row\": 1, \"value\": true}, {\"setRow\": \"status\", \"row\": 2, \"value\": true},"
                + "{\"setRow\": \"reason\", \"row\": 1, \"value\": \"与原件不符\"}");

        JSONArray billRows = result.getJSONObject("parent").getJSONObject("model").getJSONArray("entryentity");
        assertEquals(List.of(true, true, true, true), billRows.stream().map(row -> ((JSONObject) row).get("status")).collect(Collectors.toList()));
        assertEquals("与原件不符", billRows.getJSONObject(1).get("reason"));

        // In status G, a ticked status reads 不通过 (not passed), while an unticked or absent one
        // reads 通过 (passed).
        JSONObject audited = fieldApproval("G", "");
        assertEquals(List.of("不通过", "通过", "通过"), column(audited, "result"));
        assertEquals(false, audited.getJSONObject("view").getJSONObject("status").get("visible"));
    }

    @Test
    void attachmentsShowTheirFileNamesAndOpenInAPanel() throws Exception {
        // The picture paths are reduced to their file names. The attachment values "0" and empty
        // both show "-". Clicking a new value opens the panel, but clicking a field name opens
        // nothing, so only one form is opened.
        JSONObject grid = Runs.run("{\"form\": \"hspm_attachmentapproval\", \"customParams\": {\"billstatus\": \"B\", \"data\": ["
                + "{\"entryid\": 21, \"dataid\": 601, \"entityname\": \"hrpi_person\", \"fieldtype\": \"picture\", \"displayname\": \"头像\", \"oldvalue\": \"img/x/a.png\", \"newvalue\": \"img/x/b.png\"},"
                + "{\"entryid\": 22, \"dataid\": 601, \"fieldtype\": \"attachment\", \"displayname\": \"附件\", \"oldvalue\": \"0\", \"newvalue\": \"\"}]},"
                + "\"plugins\": [\"kd.hr.hspm.formplugin.web.approval.InfoGroupAttachmentApprovalPlugin\"],"
                + "\"actions\": [{\"cellClick\": \"entryentity\", \"row\": 0, \"field\": \"newvalue\"}, {\"cellClick\": \"entryentity\", \"row\": 1, \"field\": \"fieldname\"}]}");
        assertEquals(List.of("a.png", "-"), column(grid, "oldvalue"));
        assertEquals(List.of("b.png", "-"), column(grid, "newvalue"));
        JSONObject opened = grid.getJSONArray("forms").getJSONObject(0);
        assertEquals("hspm_approval_attachment", opened.get("formId"));
        assertEquals(1, grid.getJSONArray("forms").size());

        // The panel gets the data handed to the opened form plus the key newvalue. It lists b.png
        // with the full stored path as its preview URL.
        JSONObject panel = Runs.run("{\"form\": \"hspm_approval_attachment\", \"customParams\": {\"key\": \"newvalue\", \"data\": "
                + opened.getJSONObject("customParams").getString("data") + "}, \"plugins\": [\"kd.hr.hspm.formplugin.web.approval.AttachmentApprovalShowPlugin\"]}");
        JSONObject file = panel.getJSONObject("view").getJSONObject("attachmentpanelap").getJSONArray("v").getJSONObject(0);
        assertEquals("b.png", file.get("name"));
        assertEquals("img/x/b.png", file.get("previewurl"));
    }

    @Test
    void billListTitlesNameThePerson() throws Exception {
        JSONObject result = Runs.run("{\"data\": \"examples/infoapproval-data.json\", \"kind\": \"list\", \"form\": \"bos_list\","
                + "\"billFormId\": \"hspm_infoapprovallist\", \"plugins\": [\"kd.hr.hspm.formplugin.web.approval.InfoApprovalMobListPlugin\"]}");

        // Each title is the person's name plus a fixed suffix. A row with no name gets the suffix
        // alone.
        assertEquals(List.of("张三的人员档案信息变更申请", "的人员档案信息变更申请"), result.getJSONObject("list").getJSONArray("rows").stream()
                .map(row -> ((JSONObject) row).get("person.name")).collect(Collectors.toList()));
        assertEquals(false, result.getJSONObject("view").getJSONObject("mtoolbarap").get("visible"));
    }

    /**
     * The submit-success page is mobile, run as user 7 for person 1001, under the mobile home
     * form. Its parentForm decides the permission path.
     */
    static JSONObject submitted(String permissions, String parentForm, String click) throws Exception {
        return Runs.run("{\"kind\": \"mobile\", \"form\": \"hspm_submitsuccess\", \"user\": {\"id\": 7}, \"customParams\": {\"person\": 1001},"
                + "\"permissions\": " + permissions + ", \"parent\": {\"form\": \"hspm_moberhome\", \"parentForm\": \"" + parentForm + "\"},"
                + "\"plugins\": [\"kd.hr.hspm.formplugin.web.approval.SubmitSuccessPlugin\"], \"actions\": [{\"click\": \"" + click + "\"}]}");
    }

    @Test
    void afterSubmittingTheRecordsOpenForThePersonAndHomeCloses() throws Exception {
        // A permission on hspm_infoapproval for all orgs lets viewrecord open the mobile list of
        // those bills.
        JSONObject records = submitted("[{\"entity\": \"hspm_infoapproval\", \"item\": \"47150e89000000ac\", \"orgs\": \"all\"}]", "", "viewrecord");
        JSONObject list = records.getJSONArray("forms").getJSONObject(0);
        assertEquals("bos_moblist", list.get("formId"));
        assertEquals("hspm_infoapproval", list.get("billFormId"));

        assertEquals("[{\"error\":\"无权限执行该操作，请联系管理员。\"}]", submitted("[]", "", "viewrecord").getString("messages"));
        // With no permissions, viewrecord shows an error, except when opened from
        // hss_businessoffice, where it shows no message.
        assertEquals("[]", submitted("[]", "hss_businessoffice", "viewrecord").getString("messages"));

        // backhome needs no permission; it closes the page and refreshes the parent.
        JSONObject home = submitted("[]", "", "backhome");
        assertEquals(true, home.get("closed"));
        assertEquals(true, home.getJSONObject("parent").get("refreshed"));
    }
}
