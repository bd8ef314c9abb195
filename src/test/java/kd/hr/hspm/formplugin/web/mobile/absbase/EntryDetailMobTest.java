/*
 * Runs the mobile change-request detail through the host runner and checks how an approval bill's
 * entry rows are drawn as before and after panels. The panels are keyed by group number and data
 * id. The base script shows bill 9001 and withdraws it, which deletes the bill and closes the
 * page. Other tests replace the bill or the page configuration in examples/entrydetail-data.json.
 * They cover a photo change, certificates whose education is missing from the bill, not-passed
 * notes, closing, and a withdraw without permission.
 */
package kd.hr.hspm.formplugin.web.mobile.absbase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** The change-request detail, run through the host runner on examples/entrydetail-mob.json. */
class EntryDetailMobTest {
    static final Path RUN = Path.of("examples/entrydetail-mob.json");

    @Test
    void aBillWithTwoChangedFieldsShowsTwoPairsAndIsWithdrawn() throws Exception {
        // The base script's actions withdraw the bill.
        JSONObject result = Runs.run(RUN, "{}");

        // Container item 1 holds the before values and item 2 the after values. In each field, the
        // second child carries the shown value.
        JSONArray items = result.getJSONObject("view").getJSONObject("container").getJSONArray("items");
        JSONArray before = items.getJSONObject(1).getJSONArray("items");
        JSONArray after = items.getJSONObject(2).getJSONArray("items");
        assertEquals("甲公司 2019-01-01", before.getJSONObject(0).getJSONArray("items").getJSONObject(1).get("name") + " "
                + before.getJSONObject(1).getJSONArray("items").getJSONObject(1).get("name"));
        assertEquals("乙公司 2020-01-01", after.getJSONObject(0).getJSONArray("items").getJSONObject(1).get("name") + " "
                + after.getJSONObject(1).getJSONArray("items").getJSONObject(1).get("name"));
        // The before panel's key follows the same group-number-plus-data-id pattern seen below.
        assertEquals(true, result.getJSONObject("view").getJSONObject("10506001before-groupflex").get("visible"));
        // Withdrawing deletes bill 9001 and closes the page.
        assertEquals(9001, result.getJSONObject("store").getJSONObject("deleted").getJSONArray("hspm_infoapproval").getJSONObject(0).get("id"));
        assertEquals(true, result.get("closed"));
    }

    @Test
    void aHeadPictureChangeShowsThePictureBeforeAndAfter() throws Exception {
        JSONObject data = JSON.parseObject(Files.readString(Path.of("examples/entrydetail-data.json")));
        // A single row changing the person's photo, in header group 0000.
        data.put("hspm_infoapproval", JSON.parseArray("[{\"id\": 9001, \"person\": 1001, \"billstatus\": \"B\", \"entryentity\": [{\"id\": 91, \"dataid\": 1001,"
                + " \"entityname\": \"hrpi_person\", \"fieldname\": \"headsculpture\", \"oldvalue\": \"head/old.png\", \"newvalue\": \"head/new.png\", \"firstgroupnum\": \"0000\"}]}]"));
        JSONObject view = Runs.run(RUN, "{\"data\": " + data + ", \"actions\": []}").getJSONObject("view");

        // Picture controls are keyed by field name, data id and before or after, and hold the
        // image path in v.
        assertEquals("head/old.png head/new.png", view.getJSONObject("headsculpture1001before").get("v") + " " + view.getJSONObject("headsculpture1001after").get("v"));
    }

    @Test
    void aCertificateWhoseEducationIsNotInTheBillIsShown() throws Exception {
        JSONObject data = JSON.parseObject(Files.readString(Path.of("examples/entrydetail-data.json")));
        // The page configuration keeps only the education group 1060, whose one audited field is
        // the certificate number.
        data.getJSONArray("hspm_pageregconfig").getJSONObject(0).put("cnfjson", "{\"headentity\": [], \"mainentry\": [{\"groupname\": \"教育经历\", \"targetkey\": \"1060\","
                + " \"groups\": [{\"fields\": [{\"number\": \"number\", \"type\": \"text\", \"pnumber\": \"hrpi_pereduexpcert\", \"isedit\": true, \"isrequired\": false, \"isaudit\": true}]}]}]}");
        data.put("hrpi_pereduexp", JSON.parseArray("[{\"id\": 7001}, {\"id\": 7002}]"));
        data.put("hrpi_pereduexpcert", JSON.parseArray("[{\"id\": 8001, \"pereduexp\": 7001}, {\"id\": 8002, \"pereduexp\": 7002}]"));
        // Template for entry rows; each row changes the number field in group 1060.
        String row = "{\"id\": %d, \"dataid\": %d, \"entityname\": \"%s\", \"fieldname\": \"number\", \"firstgroupnum\": \"1060\"}";
        // Rows for certificates 8002 and 8001 come before the row for education 7001. Certificate
        // 8002 belongs to education 7002, which has no row in the bill.
        data.put("hspm_infoapproval", JSON.parseArray("[{\"id\": 9001, \"person\": 1001, \"billstatus\": \"D\", \"entryentity\": [" + row.formatted(91, 8002, "hrpi_pereduexpcert")
                + ", " + row.formatted(92, 8001, "hrpi_pereduexpcert") + ", " + row.formatted(93, 7001, "hrpi_pereduexp") + "]}]"));
        JSONArray items = Runs.run(RUN, "{\"data\": " + data + ", \"actions\": []}").getJSONObject("view").getJSONObject("container").getJSONArray("items");

        // Item 2's key is 1060 followed by 8002 and after. So certificate 8002 is drawn even
        // though its education is absent from the bill.
        assertEquals("10608002after-groupflex", items.getJSONObject(2).get("key"));
    }

    @Test
    void notPassedNotesPopUpOnceAndAWithdrawOutsideApprovalDoesNothing() throws Exception {
        // Bill 9002 carries not-passed notes. They appear as a confirm whose detail lists the
        // notes, each ending in CRLF.
        JSONObject first = Runs.run(RUN, "{\"pk\": 9002}");
        JSONArray messages = first.getJSONArray("messages");
        assertEquals("不通过说明 工作经历:单位名称:名称不符\r\n", messages.getJSONObject(0).get("confirm") + " " + messages.getJSONObject(0).get("detail"));
        // Only two messages appear and nothing is deleted, so the base withdraw has no effect on a
        // bill outside approval.
        assertEquals(2, messages.size());
        assertTrue(first.getJSONObject("store").getJSONObject("deleted").isEmpty());

        // Opened from the home page, whose cache holds isFirstOpen as true, with no actions, no
        // message appears.
        JSONObject again = Runs.run(RUN, "{\"pk\": 9002, \"parent\": {\"form\": \"hspm_moberhome\", \"pageCache\": {\"isFirstOpen\": \"true\"}},"
                + " \"actions\": []}");
        assertTrue(again.getJSONArray("messages").isEmpty());
    }

    @Test
    void closeHidesTheRecordsAndBackHomeClosesThePage() throws Exception {
        // Clicks openmore, close and switchtohome in turn.
        JSONObject result = Runs.run(RUN, "{\"actions\": [{\"click\": \"openmore\"}, {\"click\": \"close\"}, {\"click\": \"switchtohome\"}]}");

        JSONObject view = result.getJSONObject("view");
        // Close hides the records container while the open-more panel stays visible. switchtohome
        // then closes the page without deleting anything.
        assertEquals("false true", view.getJSONObject("container").get("visible") + " " + view.getJSONObject("openmorepanel").get("visible"));
        assertEquals(true, result.get("closed"));
        assertTrue(result.getJSONObject("store").getJSONObject("deleted").isEmpty());
    }

    @Test
    void withdrawWithoutPermissionIsRefused() throws Exception {
        // With permissions emptied, the cancel click is refused with an error and nothing is
        // deleted.
        JSONObject result = Runs.run(RUN, "{\"permissions\": [], \"actions\": [{\"click\": \"cancel\"}]}");

        assertEquals("无权限执行该操作，请联系管理员。", result.getJSONArray("messages").getJSONObject(0).get("error"));
        assertTrue(result.getJSONObject("store").getJSONObject("deleted").isEmpty());
    }
}
