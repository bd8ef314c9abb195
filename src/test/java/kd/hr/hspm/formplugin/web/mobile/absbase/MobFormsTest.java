/*
 * Drives the work-experience mobile edit form through Runs.run on one example file, overriding its
 * actions, custom params or data with JSON strings and reading back the result's store, messages
 * and parent page cache. run passes overrides straight through, dates builds a set-company,
 * set-dates, save script, and edit reuses the example's customParams to open stored record 6001 in
 * view status with extra data rows. The tests check that a valid save inserts a draft and queues
 * entries in the home page cache, that bad dates are refused with nothing inserted, and that edits
 * are either blocked or turned into pending changes.
 */
package kd.hr.hspm.formplugin.web.mobile.absbase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** The mobile edit forms, run through the host runner on examples/preworkexp-mobform.json. */
class MobFormsTest {
    static final Path RUN = Path.of("examples/preworkexp-mobform.json");

    static JSONObject run(String overrides) throws Exception {
        return Runs.run(RUN, overrides);
    }

    /**
     * Builds an actions override that sets company, then start date, then end date, then clicks
     * btn_save, so each date case differs only in the two strings; the dates are pasted into the
     * JSON unescaped, so they must hold no quotes.
     */
    static String dates(String start, String end) {
        return "{\"actions\": [{\"set\": \"company\", \"value\": \"乙公司\"}, {\"set\": \"startdate\", \"value\": \"" + start
                + "\"}, {\"set\": \"enddate\", \"value\": \"" + end + "\"}, {\"click\": \"btn_save\"}]}";
    }

    /**
     * Chains through store and inserted, so a result without either throws NullPointerException,
     * while a result with no inserted hrpi_preworkexp key yields null, which the audited-edit test
     * relies on.
     */
    static JSONArray inserted(JSONObject result) {
        return result.getJSONObject("store").getJSONObject("inserted").getJSONArray("hrpi_preworkexp");
    }

    @Test
    void aValidRangeIsSavedAsADraftAndTheHomeCacheHoldsIt() throws Exception {
        // An empty override keeps the example file's own actions, which are expected to save one
        // new record.
        JSONObject result = run("{}");

        JSONObject draft = inserted(result).getJSONObject(0);
        // Status -3 and the company are joined into one string so a failure shows both values at
        // once.
        assertEquals("-3 乙公司", draft.get("datastatus") + " " + draft.get("company"));
        // The home page cache holds the pending list as a JSON string under the group name plus
        // -entrycache, so it is parsed again; its first entry refers to the draft by the draft's
        // boid and is flagged new.
        JSONArray pending = JSON.parseArray(result.getJSONObject("parent").getJSONObject("pageCache").getString("工作经历-entrycache"));
        assertEquals(3, pending.size());
        assertEquals(draft.get("boid"), pending.getJSONObject(0).get("dataid"));
        assertEquals(Boolean.TRUE, pending.getJSONObject(0).get("isnew"));
    }

    @Test
    void startAndEndDatesMustLieBeforeTodayAndInOrder() throws Exception {
        // Today is read at run time, so the boundary case is checked: a start or end date equal to
        // today counts as not before today and is refused.
        String today = LocalDate.now().toString();
        JSONObject startToday = run(dates(today, "2021-12-31"));
        assertEquals("开始日期应早于当前日期。", startToday.getJSONArray("messages").getJSONObject(0).get("tip"));
        assertNull(startToday.getJSONObject("store").getJSONObject("inserted").get("hrpi_preworkexp"));

        JSONObject endToday = run(dates("2019-01-01", today));
        assertEquals("结束日期应早于当前日期。", endToday.getJSONArray("messages").getJSONObject(0).get("tip"));
        assertNull(endToday.getJSONObject("store").getJSONObject("inserted").get("hrpi_preworkexp"));

        // Both dates here lie in the past, so only the order check can refuse them.
        JSONObject reversed = run(dates("2021-12-31", "2019-01-01"));
        assertEquals("开始日期应早于结束日期。", reversed.getJSONArray("messages").getJSONObject(0).get("tip"));
        assertNull(reversed.getJSONObject("store").getJSONObject("inserted").get("hrpi_preworkexp"));
    }

    /** Opens the stored record 6001 of person 1001 in view status, with more rows, and applies the actions. */
    static JSONObject edit(String rows, String actions) throws Exception {
        // Starts from the example's customParams rather than a fresh object, so every other
        // parameter the form needs stays as the file gives it.
        JSONObject custom = JSON.parseObject(Files.readString(RUN)).getJSONObject("customParams");
        custom.put("pkid", "6001");
        custom.put("cus_status", "cus_view");
        // rows is spliced right after the hrpi_preworkexp array inside data, so it must be empty
        // or begin with a comma and a further "key": [...] pair, and actions must be a JSON array
        // literal.
        JSONObject overrides = JSON.parseObject("{\"data\": {\"hrpi_person\": [{\"id\": 1001}], \"hrpi_preworkexp\": [{\"id\": 6001,"
                + " \"boid\": 6001, \"person\": 1001, \"company\": \"甲公司\", \"iscurrentversion\": true, \"datastatus\": \"1\"}]" + rows + "},"
                + " \"actions\": " + actions + "}");
        overrides.put("customParams", custom);
        return run(overrides.toJSONString());
    }

    @Test
    void editIsRefusedWhileABillOfThePersonIsInApproval() throws Exception {
        // An approval bill of person 1001 with billstatus D makes clicking edit raise the confirm
        // message and leaves the updated map empty.
        JSONObject result = edit(", \"hspm_infoapproval\": [{\"id\": 9001, \"person\": 1001, \"billstatus\": \"D\"}]", "[{\"click\": \"btn_edit\"}]");

        assertEquals("该审批单据已在审批流程中，无法修改该审批单。", result.getJSONArray("messages").getJSONObject(0).get("confirm"));
        assertTrue(result.getJSONObject("store").getJSONObject("updated").isEmpty());
    }

    @Test
    void anAuditedEditKeepsTheRecordAndTheHomePageShowsItAgainWithTheChangePending() throws Exception {
        // The stored record has datastatus 1, so saving a changed company inserts no row; the
        // change goes instead to the home page cache with the old and new company against id 6001.
        JSONObject result = edit("", "[{\"click\": \"btn_edit\"}, {\"set\": \"company\", \"value\": \"乙公司\"}, {\"click\": \"btn_save\"}]");

        assertEquals("[{\"message\":\"保存成功\",\"detail\":\"\"}]", result.getString("messages"));
        assertNull(inserted(result));
        JSONObject pending = JSON.parseArray(result.getJSONObject("parent").getJSONObject("pageCache").getString("工作经历-entrycache")).getJSONObject(0);
        assertEquals("6001 甲公司 乙公司", pending.get("dataid") + " " + pending.get("oldvalue") + " " + pending.get("newvalue"));
    }
}
