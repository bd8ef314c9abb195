/*
 * Opens the leavers report through Runs.run as user 7 of org 10 and checks three things: the
 * opening defaults, a query over a set date range, and the refusal of a query with no plan. Each
 * call of report starts a fresh run, so the three runs share no state. Actions are spliced in as
 * raw JSON text, so each caller must pass valid, comma-separated action objects.
 */
package kd.hr.hspm.formplugin.web.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** The leavers report (QuitEmpReportPlugin), run through the host runner. */
class QuitEmpReportPluginTest {
    static JSONObject report(String actions) throws Exception {
        return Runs.run("""
                {"data": "examples/empreport-data.json", "user": {"id": 7, "orgId": 10},
                 "kind": "report", "form": "hspm_quitempreport", "plugins": ["kd.hr.hspm.formplugin.web.report.QuitEmpReportPlugin"],
                 "actions": [%s]}""".formatted(actions));
    }

    @Test
    void leaversOfTheDateRangeUnderTheQuitPlan() throws Exception {
        JSONObject opened = report("{\"f7\": \"report\"}");
        JSONObject model = opened.getJSONObject("model");
        // The start date defaults to midnight on the first of the current month and the end date
        // to today, so these checks are computed from the clock rather than fixed.
        assertEquals(LocalDate.now().withDayOfMonth(1) + " 00:00:00", model.getString("startdate"));
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals(today, model.getString("enddate").substring(0, 10));
        assertEquals(today, opened.getJSONObject("view").getJSONObject("date").getString("maxDate").substring(0, 10));
        // Opening preselects plan 2. The plan F7 is filtered by the custom parameter type 2 and
        // offers only that plan.
        assertEquals(2L, model.getLongValue("report"));
        assertEquals("{\"type\":\"2\"}", opened.getJSONObject("f7").getString("customParams"));
        assertEquals("[2]", opened.getJSONObject("f7").getString("rows"));

        JSONObject result = report("{\"set\": \"startdate\", \"value\": \"2024-06-01\"}, {\"set\": \"enddate\", \"value\": \"2024-06-30\"}, {\"query\": true}");
        assertEquals(List.of("李雷"), result.getJSONObject("report").getJSONArray("rows").stream()
                .map(row -> ((JSONObject) row).get("hrpi_person.name")).toList());
        // The count label repeats the number of rows returned, which is one for the given range.
        assertEquals("（总条数：1）", result.getJSONObject("view").getJSONObject("lbl_count").get("text"));

        // Clearing the plan makes the query stop with a tip instead of running.
        JSONObject noPlan = report("{\"set\": \"report\", \"value\": null}, {\"query\": true}");
        assertEquals("[{\"tip\":\"请按要求填写“报表显示方案”。\"}]", noPlan.getString("messages"));
    }
}
