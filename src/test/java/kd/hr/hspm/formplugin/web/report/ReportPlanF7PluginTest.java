/*
 * Runs the plan F7 list of type 2. Both the add button and a row's name hyperlink open the plan
 * configuration as a modal form, with op_type new or modify, and modify adds the row id. Closing
 * that form refreshes the list.
 */
package kd.hr.hspm.formplugin.web.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** The plan list as an F7 (ReportPlanF7Plugin), run through the host runner. */
class ReportPlanF7PluginTest {
    @Test
    void addAndNameOpenThePlanConfigurationAndItsCloseRefreshes() throws Exception {
        JSONObject result = Runs.run("""
                {"data": "examples/empreport-data.json", "user": {"id": 7}, "kind": "list", "form": "bos_listf7",
                 "billFormId": "hspm_reportplanf7", "customParams": {"type": "2"},
                 "plugins": ["kd.hr.hspm.formplugin.web.report.ReportPlanF7Plugin"],
                 "actions": [{"click": "add_vector"}, {"hyperlink": 3000000001, "field": "name"}, {"closeForm": true}]}""");

        JSONArray forms = result.getJSONArray("forms");
        assertEquals("hspm_reportplanconfig", forms.getJSONObject(0).get("formId"));
        assertEquals("Modal", forms.getJSONObject(0).get("showType"));
        // The F7's own type parameter is passed on next to op_type.
        assertEquals("{\"type\":\"2\",\"op_type\":\"new\"}", forms.getJSONObject(0).getString("customParams"));
        assertEquals("{\"type\":\"2\",\"op_type\":\"modify\",\"id\":3000000001}", forms.getJSONObject(1).getString("customParams"));
        assertEquals("refresh", result.getJSONArray("operations").getJSONObject(0).get("operate"));
        assertEquals("我的方案", result.getJSONObject("list").getJSONArray("rows").getJSONObject(2).get("name"));
    }
}
