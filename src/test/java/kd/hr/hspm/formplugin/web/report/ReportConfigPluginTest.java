/*
 * Builds its own data for the tile-style plan configuration: user 7 owning a chosen number of
 * plans, and a filter scheme of the employee report that points at one of them. The tests check
 * how plan tiles are laid out in rows of five behind a more toggle. They also check that adding
 * past the limit and deleting a plan the filter scheme refers to are both refused, and that
 * deleting any other plan asks first and then removes it from the store.
 */
package kd.hr.hspm.formplugin.web.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** The tile-style plan configuration (ReportConfigPlugin), run through the host runner. */
class ReportConfigPluginTest {
    /** The user's plans 3000000101.. besides the preset one (id 1); a filter scheme of the report refers to 3000000102. */
    static JSONObject config(int userPlans, String actions) throws Exception {
        // Plan i gets id 3000000100 + i, so three plans have ids 3000000101 to 3000000103. Each
        // plan is type 1 and owned by user 7, the running user.
        String plans = IntStream.rangeClosed(1, userPlans).mapToObj(i -> "{\"id\": " + (3000000100L + i) + ", \"name\": \"方案" + i
                + "\", \"type\": \"1\", \"person\": 7}").collect(Collectors.joining(","));
        return Runs.run("""
                {"data": {"bos_user": [{"id": 7}], "hspm_reportplan": [%s],
                          "bos_filterscheme": [{"id": 1, "formid": "hspm_empreport", "scheme": "{\\"custfilters\\": {\\"report_id\\": 3000000102}}"}]},
                 "user": {"id": 7}, "form": "hspm_reportconfig", "customParams": {"type": "1"},
                 "plugins": ["kd.hr.hspm.formplugin.web.report.ReportConfigPlugin"], "actions": [%s]}""".formatted(plans, actions));
    }

    /**
     * Returns the tile count of each row container under flexuserplan, in order. Both tests expect
     * a trailing empty row.
     */
    static List<Integer> rowSizes(JSONObject result) {
        return result.getJSONObject("view").getJSONObject("flexuserplan").getJSONArray("items").stream()
                .map(row -> ((JSONObject) row).getJSONArray("items").size()).collect(Collectors.toList());
    }

    @Test
    void fourPlansFillTheFirstRowBesideTheAddTile() throws Exception {
        JSONObject result = config(3, "");

        // Three user plans, the preset plan and the add tile make five tiles, which fills the
        // first row. The second row stays empty, so the more area is hidden.
        assertEquals(List.of(5, 0), rowSizes(result));
        assertEquals("flexaddplan", result.getJSONObject("view").getJSONObject("flexuserplan").getJSONArray("items")
                .getJSONObject(0).getJSONArray("items").getJSONObject(0).get("key"));
        assertEquals(false, result.getJSONObject("view").getJSONObject("flexmore").get("visible"));
        // The first form shown is opened on the preset plan, id 1.
        assertEquals(1L, result.getJSONArray("forms").getJSONObject(0).getLongValue("pkId"));
    }

    @Test
    void morePlansWrapFiveARowBehindTheMoreToggleUpToNine() throws Exception {
        // Eight user plans plus the preset plan make nine, so the add click is refused. The delete
        // of 3000000102 is refused because the filter scheme refers to it, while 3000000101 is
        // asked about and removed on Yes.
        JSONObject result = config(8, "{\"click\": \"lblmore\"}, {\"click\": \"lbl_add\"}, {\"click\": \"lbl_plan3000000102\"},"
                + "{\"operate\": \"donothing_delete\"}, {\"click\": \"lbl_plan3000000101\"}, {\"operate\": \"donothing_delete\"}, {\"confirm\": \"Yes\"}");

        JSONObject view = result.getJSONObject("view");
        // After the more click, the second row is visible and the toggle label switches to its
        // fold text.
        assertEquals(true, view.getJSONObject("flexmore").get("visible"));
        assertEquals(true, view.getJSONObject("flexuserplan1").get("visible"));
        assertEquals("收起", view.getJSONObject("lblmore").get("name"));
        assertEquals(false, view.getJSONObject("lblmore").get("hidden"));
        JSONArray messages = result.getJSONArray("messages");
        assertEquals("{\"tip\":\"新增失败：显示方案数量已达到上限。\"}", messages.getString(0));
        assertEquals("{\"tip\":\"删除失败：当前结构方案已被引用。\"}", messages.getString(1));
        assertEquals("删除选中后的“报表显示方案”后将无法恢复，确定删除吗？", messages.getJSONObject(2).get("confirm"));
        assertEquals(3000000101L, result.getJSONObject("store").getJSONObject("deleted").getJSONArray("hspm_reportplan")
                .getJSONObject(0).getLongValue("id"));
        // Nine plans plus the add tile make ten tiles (5, 5). Deleting one plan leaves nine tiles,
        // five then four.
        assertEquals(List.of(5, 4, 0), rowSizes(result));

        // A fresh run with no clicks lays out 5 and 5 tiles but keeps the second row hidden until
        // more is clicked.
        JSONObject folded = config(8, "");
        assertEquals(List.of(5, 5, 0), rowSizes(folded));
        assertEquals(false, folded.getJSONObject("view").getJSONObject("flexuserplan1").get("visible"));
    }
}
