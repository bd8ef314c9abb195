/*
 * Opens the review form and the withdraw form of a submitted change bill from example run files
 * and checks the returned view, the shown child forms, the messages, the parent page and the
 * store. The second argument of Runs.run overrides the run file: pk, data, parameters, permissions
 * or actions, with "{}" meaning none. panels, content and childForms flatten the view tree and the
 * shown forms into names and "type:name" strings, so the assertions compare plain lists and maps.
 * One test first submits a change on another page and then reviews the inserted bill, covering the
 * write-then-read path.
 */
package kd.hr.hspm.formplugin.web.approval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runs;
import kd.bos.exception.KDBizException;

/** A1–A2: reviewing a submitted change bill and withdrawing it. */
class InfoApprovalPluginTest {
    /**
     * The review run opens the bill; the withdraw run opens it and drives the withdraw button.
     */
    static final Path REVIEW = Path.of("examples/infoapproval-bill.json");
    static final Path WITHDRAW = Path.of("examples/infoapproval-withdraw.json");

    /**
     * Each item of infogroupshow is one group panel; the cast fails on any non-object item.
     */
    static List<JSONObject> panels(JSONObject result) {
        return result.getJSONObject("view").getJSONObject("infogroupshow").getJSONArray("items").stream()
                .map(panel -> (JSONObject) panel).collect(Collectors.toList());
    }

    /** The items of a panel's inner flex panel, as "type:name". */
    static List<String> content(JSONObject panel) {
        // Throws NoSuchElementException when a panel has no advconchildpanel child, so a malformed
        // panel fails the test instead of yielding an empty list.
        JSONObject child = panel.getJSONArray("items").stream().map(item -> (JSONObject) item)
                .filter(item -> "advconchildpanel".equals(item.get("type"))).findFirst().get();
        // Only the first item of the child panel is read; it is taken to be the flex panel holding
        // the content.
        JSONObject flex = child.getJSONArray("items").getJSONObject(0);
        // Strips runs of six or more digits so generated ids drop out of names, e.g.
        // "text123456基本信息" becomes "text基本信息", while short numbers such as the 1 in "教育经历1" stay.
        return flex.getJSONArray("items").stream().map(item -> ((JSONObject) item).getString("type") + ":"
                + ((JSONObject) item).getString("name").replaceAll("\\d{6,}", "")).collect(Collectors.toList());
    }

    /** Child forms by the entry ids they show. */
    static Map<String, String> childForms(JSONObject result) {
        // A TreeMap keeps the keys sorted, which gives a stable order in failure messages;
        // equality with Map.of does not depend on it.
        Map<String, String> forms = new TreeMap<>();
        for (Object form : result.getJSONArray("forms")) {
            JSONObject shown = (JSONObject) form;
            JSONArray data = shown.getJSONObject("customParams").getJSONArray("data");
            // Forms with no data array, such as the head card, are skipped.
            if (data != null) {
                // The key joins the entry ids of the form's rows with commas, and a later form
                // with the same ids overwrites an earlier one.
                forms.put(data.stream().map(item -> ((JSONObject) item).getString("entryid")).collect(Collectors.joining(",")),
                        shown.getString("formId") + " " + shown.getString("status"));
            }
        }
        return forms;
    }

    @Test
    void aSubmittedBillShowsItsGroupsInPanelsWithTheHeadCard() throws Exception {
        // "{}" keeps the run file's own bill and data.
        JSONObject result = Runs.run(REVIEW, "{}");

        assertEquals("张三的人员档案信息变更申请", result.get("caption"));
        assertEquals("审核中", result.getJSONObject("view").getJSONObject("billstatusshow").get("text"));
        // Names are sorted because this test does not check panel order.
        assertEquals(List.of("基本信息", "教育经历1", "教育经历2"),
                panels(result).stream().map(panel -> panel.getString("name")).sorted().collect(Collectors.toList()));
        // the summary label and the inner panel of a group do not share a key
        assertEquals(2, result.getJSONObject("view").getJSONObject("infogroupshow").toJSONString().split("\"key\":\"教育经历1\"", -1).length);
        // The head card is the first form shown and goes into headflex.
        JSONObject head = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("hspm_approvalhead", head.get("formId"));
        assertEquals("headflex", head.get("targetKey"));
        assertEquals(31L, head.getJSONObject("customParams").getLongValue("adminorgid"));
        assertEquals("[{\"number\":\"name\",\"name\":\"姓名\",\"groupname\":\"基本信息\"}]", head.getJSONObject("customParams").get("params"));
        // Each entry id gets its own form, either a field form or an attachment form, all opened
        // as ADDNEW.
        assertEquals(Map.of("31", "hspm_groupfieldapproval ADDNEW", "32", "hspm_attachmentapproval ADDNEW", "33", "hspm_groupfieldapproval ADDNEW",
                "34", "hspm_groupfieldapproval ADDNEW", "35", "hspm_attachmentapproval ADDNEW"), childForms(result));
    }

    @Test
    void aBillThatSubmitWroteShowsEachChangeAndWhoSubmittedItAndWhen() throws Exception {
        // Three pending changes to address record 4001: a text field, a date given in epoch
        // milliseconds, and an attachment.
        String change = "[{\"entityName\": \"hrpi_peraddress\", \"dataid\": 4001, \"isnew\": false, \"groupname\": \"地址信息\", \"groupnumber\": \"PERADDRESS\","
                + " \"fieldtype\": \"TextProp\", \"displayname\": \"地址类型\", \"fieldname\": \"addresstype\", \"newvalue\": \"通讯地址\", \"oldvalue\": \"家庭地址\"},"
                + " {\"entityName\": \"hrpi_peraddress\", \"dataid\": 4001, \"groupname\": \"地址信息\", \"groupnumber\": \"PERADDRESS\", \"fieldtype\": \"DateProp\","
                + " \"displayname\": \"生效日期\", \"fieldname\": \"startdate\", \"newvalue\": 1451520000000, \"oldvalue\": 1435622400000},"
                + " {\"entityName\": \"hrpi_peraddress\", \"dataid\": 4001, \"isnew\": true, \"groupname\": \"地址信息\", \"groupnumber\": \"PERADDRESS\","
                + " \"fieldtype\": \"AttachmentProp\", \"displayname\": \"\", \"fieldname\": \"attachmentpanelap_std\", \"newvalue\": 2147480001, \"oldvalue\": 0}]";
        // JSON.toJSONString quotes the change list again, so the cache value is a string holding
        // JSON. The actions change the header picture, then submit and confirm.
        JSONObject submitted = Runs.run(Path.of("examples/mobhome.json"), "{\"pageCache\": {\"地址信息-entrycache\": " + JSON.toJSONString(change) + "},"
                + " \"actions\": [{\"set\": \"headsculpture\", \"value\": \"head/new.png\"}, {\"click\": \"submit\"}, {\"confirm\": \"Yes\"}]}");
        // Review data is patched so the only bill is the one submit inserted, and address 4001
        // exists for person 1001.
        JSONObject data = JSON.parseObject(Files.readString(Path.of("examples/mobhome-data.json")));
        JSONObject bill = submitted.getJSONObject("store").getJSONObject("inserted").getJSONArray("hspm_infoapproval").getJSONObject(0);
        data.put("hspm_infoapproval", List.of(bill));
        data.put("hrpi_peraddress", JSON.parseArray("[{\"id\": 4001, \"boid\": 4001, \"person\": 1001}]"));

        // The pk comes from the inserted bill, so the review opens exactly what submit wrote.
        JSONObject result = Runs.run(REVIEW, "{\"pk\": " + bill.get("id") + ", \"data\": " + data + "}");
        // the header's picture is drawn in its own panel; attachments and pictures open the attachment form, a date shows as a date
        assertEquals(List.of("地址信息", "档案头部"), panels(result).stream().map(panel -> panel.getString("name")).sorted().collect(Collectors.toList()));
        Map<String, String> forms = childForms(result);
        // Only the sorted values are compared, since the keys are entry ids generated by submit.
        assertEquals(List.of("hspm_attachmentapproval ADDNEW", "hspm_attachmentapproval ADDNEW", "hspm_groupfieldapproval ADDNEW"),
                forms.values().stream().sorted().collect(Collectors.toList()));
        // The form with two data rows is the one holding the text and date changes; the attachment
        // went to its own form.
        JSONObject text = result.getJSONArray("forms").stream().map(form -> ((JSONObject) form).getJSONObject("customParams"))
                .filter(params -> params.getJSONArray("data").size() == 2).findFirst().get();
        JSONObject shown = text.getJSONArray("data").getJSONObject(0);
        assertEquals("地址类型 家庭地址 通讯地址", shown.get("displayname") + " " + shown.get("oldvalue") + " " + shown.get("newvalue"));
        JSONObject date = text.getJSONArray("data").getJSONObject(1);
        // The millisecond values come back as yyyy-MM-dd text.
        assertEquals("生效日期 2015-06-30 2015-12-31", date.get("displayname") + " " + date.get("oldvalue") + " " + date.get("newvalue"));
        // the grid hands a tick back to the bill's row by its id
        assertNotEquals(0L, shown.getLongValue("entryid"));
        JSONObject view = result.getJSONObject("view");
        // The submitter's user number and the bill's modifytime are shown as stored; the key
        // sumbittime is used as the view names it.
        assertEquals("zhangsan " + bill.get("modifytime"), view.getJSONObject("modifyman").get("text") + " " + view.getJSONObject("sumbittime").get("text"));
    }

    @Test
    void educationCertificatesJoinTheirEducationAndRecordsFollowTheOrder() throws Exception {
        List<JSONObject> panels = panels(Runs.run(REVIEW, "{}"));
        // toMap throws on a duplicate panel name, so panel names must be unique.
        Map<String, List<String>> byName = panels.stream().collect(Collectors.toMap(panel -> panel.getString("name"), InfoApprovalPluginTest::content));

        // admission 2014 (3002) comes first; the certificate of 3001 joins 3001's panel under its own label
        assertEquals(List.of("flexpanel:text经历信息!@#教育经历"), byName.get("教育经历1"));
        // The certificate is placed in its education's panel: a text flex, its own label, then an
        // attachment flex.
        assertEquals(List.of("flexpanel:text经历信息!@#教育经历", "label:教育证件2", "flexpanel:attachment经历信息!@#教育经历"), byName.get("教育经历2"));
        // The basic group has a text flex and an attachment flex and no label.
        assertEquals(List.of("flexpanel:text基本信息", "flexpanel:attachment基本信息"), byName.get("基本信息"));

        // Entry 32 is the certificate; getLongValue gives 0 for a row without entryid, so such
        // rows never match.
        JSONObject certificate = Runs.run(REVIEW, "{}").getJSONArray("forms").stream().map(form -> (JSONObject) form)
                .filter(form -> form.getJSONObject("customParams").getJSONArray("data") != null
                        && form.getJSONObject("customParams").getJSONArray("data").getJSONObject(0).getLongValue("entryid") == 32)
                .findFirst().get().getJSONObject("customParams").getJSONArray("data").getJSONObject(0);
        assertEquals("学位证", certificate.get("displayname"));

        // The order parameter is itself a JSON string inside the override JSON, hence the double
        // escaping; it orders hrpi_pereduexp rows by admissiondate.
        JSONObject reversed = Runs.run(REVIEW, "{\"parameters\": {\"hspm_approvalorder\": \"{\\\"hrpi_pereduexp\\\": \\\"admissiondate\\\"}\"}}");
        Map<String, List<String>> reversedByName = panels(reversed).stream().collect(Collectors.toMap(panel -> panel.getString("name"), InfoApprovalPluginTest::content));
        // With the new order the education that owns the certificate is numbered first, so panel 1
        // now holds the three items.
        assertEquals(3, reversedByName.get("教育经历1").size());
    }

    @Test
    void aRejectedBillIsColouredAndReadOnlyAndBillsWithoutRowsOrFilesAreRefused() throws Exception {
        // Bill 1102 is a rejected bill.
        JSONObject rejected = Runs.run(REVIEW, "{\"pk\": 1102}");
        assertEquals("李四的人员档案信息变更申请", rejected.get("caption"));
        assertEquals("#FF991C", rejected.getJSONObject("view").getJSONObject("billstatusshow").get("foreColor"));
        // A rejected bill opens read-only, and so does its single child form.
        assertEquals("VIEW", rejected.getString("status"));
        assertEquals(Map.of("41", "hspm_groupfieldapproval VIEW"), childForms(rejected));
        // The error is posted, but the page still opens.
        assertEquals("[{\"error\":\"查询不到用户的主档案。\"}]", rejected.getString("messages"));

        // Bill 1103 has no rows or files, so opening it throws and the runner passes the exception
        // on.
        KDBizException empty = assertThrows(KDBizException.class, () -> Runs.run(REVIEW, "{\"pk\": 1103}"));
        assertEquals("数据异常，异常原因：找不到需要审核的字段信息。", empty.getMessage());
    }

    @Test
    void withdrawingDeletesTheBillAndRefreshesTheParentList() throws Exception {
        // With no overrides, the run file itself withdraws and confirms.
        JSONObject result = Runs.run(WITHDRAW, "{}");

        // The view records no change to the withdraw button.
        assertEquals(null, result.getJSONObject("view").get("withdraw"));
        assertEquals("撤销后将终止档案信息变更流程并删除审批单据，是否撤销？", result.getJSONArray("messages").getJSONObject(0).get("confirm"));
        assertEquals(true, result.get("closed"));
        JSONObject parent = result.getJSONObject("parent");
        assertEquals("[{\"success\":\"撤销成功。\"}]", parent.getString("messages"));
        // After 1101 is deleted, the parent list is refreshed to the remaining bills.
        assertEquals("[{\"id\":1102},{\"id\":1103}]", parent.getJSONObject("list").getString("rows"));
        JSONObject deleted = result.getJSONObject("store").getJSONObject("deleted");
        assertEquals(1101L, deleted.getJSONArray("hspm_infoapproval").getJSONObject(0).getLongValue("id"));
        // The person's approval cache row is deleted together with the bill.
        assertEquals(7001L, deleted.getJSONArray("hspm_infoapprovalcache").getJSONObject(0).getLongValue("id"));

        // These actions replace the file's own, so answering No keeps the page open and deletes
        // nothing.
        JSONObject no = Runs.run(WITHDRAW, "{\"actions\": [{\"itemClick\": \"withdraw\"}, {\"confirm\": \"No\"}]}");
        assertEquals(false, no.get("closed"));
        assertEquals("{}", no.getJSONObject("store").getString("deleted"));
    }

    @Test
    void withdrawIsRefusedWithoutPermissionForADeletedBillAndForAnExpiredOne() throws Exception {
        // With no permissions and noPermBtnHide set, the button is hidden and a click is still
        // refused.
        JSONObject noPerm = Runs.run(WITHDRAW, "{\"permissions\": [], \"parameters\": {\"noPermBtnHide\": true}, \"actions\": [{\"itemClick\": \"withdraw\"}]}");
        assertEquals(false, noPerm.getJSONObject("view").getJSONObject("withdraw").get("visible"));
        assertEquals("[{\"error\":\"无权限执行该操作，请联系管理员。\"}]", noPerm.getString("messages"));
        assertEquals(false, noPerm.get("closed"));

        JSONObject twice = Runs.run(WITHDRAW, "{\"actions\": [{\"itemClick\": \"withdraw\"}, {\"itemClick\": \"withdraw\"}, {\"confirm\": \"Yes\"}, {\"confirm\": \"Yes\"}]}");
        // Index 2 follows the two confirm prompts: the first Yes deletes the bill and the second
        // finds it gone.
        assertEquals("{\"error\":\"撤销失败：单据已经被删除。\"}", twice.getJSONArray("messages").getString(2));
        // Only the first withdraw reports success to the parent.
        assertEquals(1, twice.getJSONObject("parent").getJSONArray("messages").size());

        // Bill 1102 is expired for withdraw: the button is hidden, the click is refused and
        // nothing is deleted.
        JSONObject expired = Runs.run(WITHDRAW, "{\"pk\": 1102, \"actions\": [{\"itemClick\": \"withdraw\"}]}");
        assertEquals(false, expired.getJSONObject("view").getJSONObject("withdraw").get("visible"));
        assertEquals("[{\"error\":\"撤销失败：当前单据信息已经过期。\"}]", expired.getString("messages"));
        assertEquals(false, expired.get("closed"));
        assertEquals("{}", expired.getJSONObject("store").getString("deleted"));
    }
}
