/*
 * Checks the job, rank and grade dialog, always opened in ADDNEW with cus_addnew for employee
 * 3000000001. open appends extra custom members, which must start with a comma. The cases cover an
 * adjustment after the latest record, one not after it, and saves lacking rank and grade or
 * starting in the future.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.dialogform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** The job rank and grade dialog: defaults, picker limits, adjustment and its refusals. */
class JobRelDialogTest {
    /**
     * job, joblevel and jobgrade are basedata fields with empty flags and a reference entity.
     * enddate carries flag l, so it is built as not editable.
     */
    static final String FIELDS = "job:basedata:职务::hbjm_jobhr,joblevel:basedata:职级::hbjm_joblevelhr,jobgrade:basedata:职等::hbjm_jobgradehr,"
            + "startdate:date:开始日期,enddate:date:结束日期:l";

    static JSONObject open(String custom, String actions) throws Exception {
        return Dialogs.open("draw.dialogform.EmpJobRelEditPlugin", "hspm_empjobrel_dg", "hrpi_empjobrel", FIELDS, "ADDNEW",
                "\"cus_status\": \"cus_addnew\", \"employee\": 3000000001" + custom, "", actions);
    }

    @Test
    void anAdjustmentTakesTheJobOfTheLatestRecordAndEndsThatRecordTheDayBefore() throws Exception {
        // f7 opens the joblevel picker, and its offered rows 401 and 402 are asserted before level
        // 402 is set.
        JSONObject result = open(", \"opKey\": \"button_adjust\"",
                "{\"f7\": \"joblevel\"}, {\"set\": \"joblevel\", \"value\": 402}, {\"set\": \"startdate\", \"value\": \"2023-03-01\"}, {\"click\": \"btnsave\"}");

        assertEquals("[401,402]", result.getJSONObject("f7").getString("rows"));
        JSONObject added = Dialogs.rows(result, "inserted", "hrpi_empjobrel").getJSONObject(0);
        // The new row keeps job 300 from the latest record. It starts on the date set, runs to
        // 2999-12-31, and has businessstatus 1.
        assertEquals("300 402 2023-03-01 00:00:00 2999-12-31 00:00:00 1", added.get("job") + " " + added.get("joblevel") + " " + added.get("startdate")
                + " " + added.get("enddate") + " " + added.get("businessstatus"));
        JSONObject ended = Dialogs.rows(result, "updated", "hrpi_empjobrel").getJSONObject(0);
        // The earlier record 8001 ends the day before the new start, so 2023-03-01 gives
        // 2023-02-28. Its businessstatus becomes 2.
        assertEquals("8001 2023-02-28 00:00:00 2", ended.get("id") + " " + ended.get("enddate") + " " + ended.get("businessstatus"));
        JSONArray change = Dialogs.rows(result, "inserted", "hpfs_chgrecord");
        // Two change records are expected: mode 0 pointing at the new row's id, and mode 1
        // pointing at the ended record 8001.
        assertEquals("0 " + added.get("id") + ", 1 8001", change.getJSONObject(0).get("chgmode") + " " + change.getJSONObject(0).get("idafter") + ", "
                + change.getJSONObject(1).get("chgmode") + " " + change.getJSONObject(1).get("idafter"));
    }

    @Test
    void anAdjustmentStartingOnOrBeforeTheLatestRecordIsRefused() throws Exception {
        // A start of 2020-01-01 is expected to be not later than the latest record's start. The
        // save only yields a tip, and the store stays empty.
        JSONObject result = open(", \"opKey\": \"button_adjust\"",
                "{\"set\": \"joblevel\", \"value\": 402}, {\"set\": \"startdate\", \"value\": \"2020-01-01\"}, {\"click\": \"btnsave\"}");

        assertEquals("[{\"tip\":\"同一职位通道下，开始日期必须晚于上一段职级职等开始日期，请重新选择。\"}]", result.getString("messages"));
        assertEquals("{\"inserted\":{},\"updated\":{},\"deleted\":{}}", result.getString("store"));
    }

    @Test
    void noRankNorGradeAndAStartTomorrowAreRefused() throws Exception {
        // The first save has neither rank nor grade. Then a rank and tomorrow's date are set and
        // saved again; the date comes from today, so it is in the future whenever the test runs.
        // Three errors are expected: the empty rank-and-grade one, then the date one twice.
        JSONObject result = open("", "{\"click\": \"btnsave\"}, {\"set\": \"joblevel\", \"value\": 402}, {\"set\": \"startdate\", \"value\": \""
                + LocalDate.now().plusDays(1) + "\"}, {\"click\": \"btnsave\"}");

        assertEquals("[{\"error\":\"职级和职等不能同时为空。\"},{\"error\":\"开始时间应早于当前日期。\"},{\"error\":\"开始时间应早于当前日期。\"}]",
                result.getString("messages"));
        assertEquals("{\"inserted\":{},\"updated\":{},\"deleted\":{}}", result.getString("store"));
    }
}
