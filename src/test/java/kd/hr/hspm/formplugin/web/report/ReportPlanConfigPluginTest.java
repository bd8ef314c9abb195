/*
 * Opens the plan configuration shell to modify plan 3000000001 of type 1. It checks the plan list,
 * which forms are opened in the detail container, and the confirmations asked when unsaved changes
 * in the child form would be lost by switching plans or closing. The config helper keeps the
 * custom parameters fixed and varies only the actions.
 */
package kd.hr.hspm.formplugin.web.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** The plan configuration shell (ReportPlanConfigPlugin), run through the host runner. */
class ReportPlanConfigPluginTest {
    static JSONObject config(String actions) throws Exception {
        return Runs.run("""
                {"data": "examples/empreport-data.json", "user": {"id": 7}, "form": "hspm_reportplanconfig",
                 "customParams": {"type": "1", "op_type": "modify", "id": 3000000001},
                 "plugins": ["kd.hr.hspm.formplugin.web.report.ReportPlanConfigPlugin"], "actions": [%s]}""".formatted(actions));
    }

    @Test
    void plansListWithTheOpenedOneInTheDetailAndUnsavedChangesAreAskedFor() throws Exception {
        // Opening shows the modified plan in flex_detail. Clicking the preset plan and then add
        // opens two more forms, the last one in ADDNEW.
        JSONObject opened = config("{\"click\": \"lbl_plan1\"}, {\"click\": \"flex_add\"}");
        JSONArray plans = opened.getJSONObject("view").getJSONObject("flex_userplan").getJSONArray("items");
        // In the plan list, the second tile of the first row is labelled as the preset, and the
        // second row holds a single tile.
        assertEquals("预置", plans.getJSONObject(0).getJSONArray("items").getJSONObject(1).get("name"));
        assertEquals(1, plans.getJSONObject(1).getJSONArray("items").size());
        JSONArray forms = opened.getJSONArray("forms");
        assertEquals("{\"formId\":\"hspm_reportdisplay\",\"status\":\"EDIT\",\"pkId\":3000000001,\"showType\":\"InContainer\","
                + "\"targetKey\":\"flex_detail\",\"customParams\":{\"type\":\"1\"}}", forms.getString(0));
        assertEquals(1L, forms.getJSONObject(1).getLongValue("pkId"));
        assertEquals("ADDNEW", forms.getJSONObject(2).get("status"));
        assertEquals(true, opened.getJSONObject("view").getJSONObject("flex_new").get("visible"));
        assertEquals("[]", opened.getString("messages"));

        // childSet changes the name in the child form, so both the plan switch and the close ask
        // for confirmation, and answering Yes carries on.
        JSONObject changed = config("{\"childSet\": \"name\", \"value\": \"改名\"}, {\"click\": \"lbl_plan1\"}, {\"confirm\": \"Yes\"},"
                + "{\"click\": \"flex_plan3000000001\"}, {\"childSet\": \"name\", \"value\": \"改名\"}, {\"close\": true}, {\"confirm\": \"Yes\"}");
        assertEquals("[{\"confirm\":\"方案暂未保存，请确定是否要切换至其他方案?\",\"callBackId\":\"select_callback\"},"
                + "{\"confirm\":\"检测到您有更改内容，是否不保存直接退出？\",\"callBackId\":\"close_callback\"}]", changed.getString("messages"));
        // Yes to the switch confirmation opens the preset plan as the second form.
        assertEquals(1L, changed.getJSONArray("forms").getJSONObject(1).getLongValue("pkId"));
        assertEquals(3, changed.getJSONArray("forms").size());
        // Yes to the close confirmation lets the shell close.
        assertEquals(true, changed.get("closed"));
    }
}
