/*
 * Runs the employee report form through Runs.run with an inline configuration: the example data
 * file, user 7 in org 10, a permission on hspm_reportquery limited to org 10, and a list of
 * actions spliced into the JSON. column reads one field from every report row in order. The tests
 * check the defaults on opening, that a chosen plan and date give the org's rows and columns, and
 * that a query lacking date or plan gets one combined tip. They also check age and names at a past
 * date and narrowing through the filter grid.
 */
package kd.hr.hspm.formplugin.web.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** The employee report (EmpReportPlugin with the list data plug-in its form names), run through the host runner. */
class EmpReportPluginTest {
    /** Four employees: 1001 to 1003 in org 10, 1004 in org 11; plan 3000000001 shows name, number, age, job class and admin org. */
    static JSONObject report(String actions) throws Exception {
        // actions is inserted raw between the brackets, so it must be comma-separated JSON
        // objects; an empty string gives an empty action list.
        return Runs.run("""
                {"data": "examples/empreport-data.json", "user": {"id": 7, "orgId": 10},
                 "permissions": [{"entity": "hspm_reportquery", "item": "47150e89000000ac", "orgs": [10]}],
                 "kind": "report", "form": "hspm_empreport", "plugins": ["kd.hr.hspm.formplugin.web.report.EmpReportPlugin"],
                 "actions": [%s]}""".formatted(actions));
    }

    static List<Object> column(JSONObject result, String key) {
        return result.getJSONObject("report").getJSONArray("rows").stream().map(row -> ((JSONObject) row).get(key)).collect(Collectors.toList());
    }

    @Test
    void reportShowsThePlanFieldsOfTheOrgsEmployees() throws Exception {
        // After opening, org defaults to the user's org 10, report to plan 1 and date to today,
        // compared on its first ten characters, yyyy-MM-dd.
        JSONObject opened = report("{\"click\": \"img_chart\"}");
        assertEquals("[10]", opened.getJSONObject("model").getString("org"));
        assertEquals(1L, opened.getJSONObject("model").getLongValue("report"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), opened.getJSONObject("model").getString("date").substring(0, 10));
        assertEquals("hspm_reportquery", opened.getJSONObject("report").getJSONObject("customParams").get("customHREntityNumber"));
        JSONArray filterColumns = opened.getJSONObject("view").getJSONObject("filtergridap").getJSONArray("filterColumns");
        // The first filter column is compared as whole JSON text, so the order of its keys
        // matters.
        assertEquals("{\"fieldName\":\"hrpi_person.name\",\"fieldCaption\":\"姓名\"}", filterColumns.getString(0));
        assertEquals("人员.创建时间", filterColumns.getJSONObject(2).get("fieldCaption"));
        // After clicking img_chart, qingflexpanelap is visible and reportlistap hidden.
        assertEquals(true, opened.getJSONObject("view").getJSONObject("qingflexpanelap").get("visible"));
        assertEquals(false, opened.getJSONObject("view").getJSONObject("reportlistap").get("visible"));

        // One run sets plan and date, queries, exports with [1, 3] and opens the org picker, which
        // is limited to the permitted org 10.
        JSONObject result = report("{\"set\": \"report\", \"value\": 3000000001}, {\"set\": \"date\", \"value\": \"2024-06-30\"},"
                + "{\"query\": true}, {\"export\": [1, 3]}, {\"f7\": \"org\"}");
        // Only the three employees of org 10 appear, in order; 1004 in org 11 is left out.
        assertEquals(List.of("李雷", "韩梅梅", "王五"), column(result, "hrpi_person.name"));
        assertEquals(List.of("技术类", "管理类", "技术类"), column(result, "hrpi_empjobrel.jobclass.name"));
        assertEquals("（总条数：3）", result.getJSONObject("view").getJSONObject("lbl_count").get("text"));
        JSONObject number = result.getJSONObject("report").getJSONArray("columns").getJSONObject(1);
        assertEquals("员工编号", number.get("caption"));
        assertEquals("center", number.get("align"));
        assertEquals("[1,3]", result.getString("exported"));
        assertEquals("{\"field\":\"org\",\"cancelled\":false,\"customParams\":{},\"filters\":[\"id in [10]\"],\"rows\":[10]}", result.getString("f7"));
    }

    @Test
    void queryWithoutDateOrPlanIsRefusedWithOneTip() throws Exception {
        // Clearing both fields gives one tip naming both and no rows; clearing only the plan gives
        // a tip naming only the plan.
        JSONObject neither = report("{\"set\": \"date\", \"value\": null}, {\"set\": \"report\", \"value\": null}, {\"query\": true}");
        assertEquals("[{\"tip\":\"请按要求填写“查询日期”、“报表显示方案”。\"}]", neither.getString("messages"));
        assertTrue(neither.getJSONObject("report").getJSONArray("rows").isEmpty());

        JSONObject noPlan = report("{\"set\": \"report\", \"value\": null}, {\"query\": true}");
        assertEquals("[{\"tip\":\"请按要求填写“报表显示方案”。\"}]", noPlan.getString("messages"));
    }

    @Test
    void ageCountsWholeYearsAndNamesAreThoseValidAtTheQueryDate() throws Exception {
        // At 2015-12-30 the first two rows have an age and admin org while the third has neither,
        // so both columns hold null there.
        JSONObject result = report("{\"set\": \"report\", \"value\": 3000000001}, {\"set\": \"date\", \"value\": \"2015-12-30\"}, {\"query\": true}");

        assertEquals(List.of(25, 29), column(result, "hrpi_pernontsprop.age").subList(0, 2));
        assertEquals(null, column(result, "hrpi_pernontsprop.age").get(2));
        assertEquals(List.of("技术部", "技术部"), column(result, "hrpi_empposorgrel.adminorg.name").subList(0, 2));
        assertEquals(null, column(result, "hrpi_empposorgrel.adminorg.name").get(2));
    }

    @Test
    void filterGridChoicesNarrowTheRows() throws Exception {
        // The grid choice keeps rows whose job id is 61, given as a string, leaving one employee.
        JSONObject result = report("{\"query\": true, \"filterRows\": {\"filtergridap\": [{\"fieldName\": \"hrpi_empjobrel.job\", \"ids\": [\"61\"]}]}}");

        assertEquals(List.of("韩梅梅"), column(result, "hrpi_person.name"));
    }
}
