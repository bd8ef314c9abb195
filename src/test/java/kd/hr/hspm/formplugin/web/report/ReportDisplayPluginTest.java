/*
 * Drives the plan detail editor through Runs.run: the tree of fields, the entry of selected fields
 * with its mirror entry, and the save into the store and back to the parent configuration form.
 * The plan helper lets a test put status and pk properties ahead of the rest. The check helper
 * builds one tree-check action with a trailing comma, so several checks can be concatenated. The
 * tests cover checking and unchecking fields, the default field that cannot be removed, search
 * focus, moving a row to the top, duplicate aliases, plan-name uniqueness, and the sort settings
 * checked before save.
 */
package kd.hr.hspm.formplugin.web.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** The plan detail editor (ReportDisplayPlugin with ReportDisplayEntryPlugin), run through the host runner. */
class ReportDisplayPluginTest {
    static JSONObject plan(String status, String actions) throws Exception {
        // The status argument is spliced in before customParams, so when it is not empty it must
        // end with a comma, as the EDIT call does.
        return Runs.run("""
                {"data": "examples/empreport-data.json", "user": {"id": 7}, "kind": "base", "form": "hspm_reportdisplay", %s
                 "customParams": {"type": "1"}, "parent": {"form": "hspm_reportconfig"},
                 "plugins": ["kd.hr.hspm.formplugin.web.report.ReportDisplayPlugin", "kd.hr.hspm.formplugin.web.report.ReportDisplayEntryPlugin"],
                 "actions": [%s]}""".formatted(status, actions));
    }

    /**
     * Collects one field from every row of an entry in the model, keeping the row order and any
     * nulls.
     */
    static List<Object> fields(JSONObject result, String entry, String field) {
        return result.getJSONObject("model").getJSONArray(entry).stream().map(row -> ((JSONObject) row).get(field)).collect(Collectors.toList());
    }

    static String check(String node, boolean checked) {
        // The trailing comma lets a check be followed by more actions. When a check is the last
        // action, the comma has to be removed, as the default-field test does with replace.
        return "{\"treeCheck\": \"treeviewap\", \"node\": \"" + node + "\", \"checked\": " + checked + "},";
    }

    @Test
    void newPlanKeepsNameAndNumberAndSavesTheCheckedFieldsInOrder() throws Exception {
        // The actions run in order: tree checks and unchecks, two identical searches, moving a
        // selected row to the top, deleting a row through the mirror entry, then setting an alias
        // that repeats an existing one, naming the plan and saving.
        JSONObject result = plan("", check("hrpi_pernontsprop", true) + check("hrpi_pernontsprop.height", false)
                + check("hrpi_person.name", false) + check("hrpi_empjobrel.jobclass.name", true)
                + "{\"search\": \"searchap\", \"text\": \"职位\"}, {\"search\": \"searchap\", \"text\": \"职位\"},"
                + "{\"selectRows\": \"detailshowentity\", \"rows\": [4]}, {\"operate\": \"donothing_stick\"},"
                + "{\"selectRows\": \"showentity\", \"rows\": [3]}, {\"operate\": \"donothing_entrydel\"},"
                + "{\"setRow\": \"displayalias\", \"row\": 3, \"value\": \"姓名\"}, {\"set\": \"name\", \"value\": \"岗位方案\"}, {\"operate\": \"save\"}");

        // Exactly these four fields remain, and the job class field comes first after being stuck
        // to the top.
        assertEquals(List.of("hrpi_empjobrel.jobclass.name", "hrpi_person.name", "hrpi_person.number", "hrpi_pernontsprop.age"),
                fields(result, "detailshowentity", "shownodeid"));
        // Both entries end with the same fields in the same order, so changes made in one are
        // carried into the other.
        assertEquals(fields(result, "detailshowentity", "shownodeid"), fields(result, "showentity", "shownodeid1"));
        // The saved plan is owned by the running user, 7.
        assertEquals(7L, result.getJSONObject("model").getLongValue("person"));
        assertEquals("已显示字段（总数：4）", result.getJSONObject("view").getJSONObject("lbltotal").get("text"));
        // After the two searches for the same text, the tree focus rests on the job name node.
        assertEquals("hrpi_empjobrel.job.name", result.getJSONObject("view").getJSONObject("treeviewap").get("focused"));
        // The refused removal of the default field and the duplicate alias are both reported only
        // as tips; the save still inserts the plan.
        assertEquals("[{\"tip\":\"默认字段不可移除。\"},{\"tip\":\"姓名显示名称重复。\"}]", result.getString("messages"));
        assertEquals("岗位方案", result.getJSONObject("store").getJSONObject("inserted").getJSONArray("hspm_reportplan").getJSONObject(0).get("name"));
        // On save, the parent receives the new id in its page cache under cache_selectid, along
        // with the success message.
        assertEquals("{\"cache_selectid\":\"" + result.getJSONObject("model").get("id") + "\"}", result.getJSONObject("parent").getString("pageCache"));
        assertEquals("[{\"success\":\"保存成功\"}]", result.getJSONObject("parent").getString("messages"));
    }

    @Test
    void defaultFieldIsCheckedOnAPlanWithoutItAndThenNotRemoved() throws Exception {
        // Uses inline data with one plan that has no fields, opened in EDIT. The final uncheck
        // ends the action list, so its trailing comma is stripped.
        JSONObject result = Runs.run("""
                {"data": {"hspm_reportplan": [{"id": 3000000101, "name": "空方案", "type": "1", "person": 7}]},
                 "user": {"id": 7}, "kind": "base", "form": "hspm_reportdisplay", "status": "EDIT", "pk": 3000000101,
                 "plugins": ["kd.hr.hspm.formplugin.web.report.ReportDisplayPlugin"], "actions": [%s]}"""
                .formatted(check("hrpi_person.name", true) + check("hrpi_person.name", false).replace("},", "}")));

        // Checking the default field on a plan that lacks it adds the field. The later uncheck is
        // refused, so it stays as the only field.
        assertEquals(List.of("hrpi_person.name"), fields(result, "detailshowentity", "shownodeid"));
        assertEquals("[{\"tip\":\"默认字段不可移除。\"}]", result.getString("messages"));
    }

    @Test
    void planNameIsUniqueWithinItsTypeBesidesThePlanItself() throws Exception {
        // A new plan may not take a name already used by a plan of the same type, and the refused
        // save inserts nothing.
        JSONObject taken = plan("", "{\"set\": \"name\", \"value\": \"我的方案\"}, {\"operate\": \"save\"}");
        assertEquals("[{\"tip\":\"方案名称重复，请重新输入。\"}]", taken.getString("messages"));
        assertTrue(taken.getJSONObject("store").getJSONObject("inserted").isEmpty());

        // Plan 3000000001 saves under its own name, because the uniqueness check leaves out the
        // plan itself. The new alias lands on its first detail row.
        JSONObject own = plan("\"status\": \"EDIT\", \"pk\": 3000000001,", "{\"setRow\": \"displayalias\", \"row\": 0, \"value\": \"名字\"}, {\"operate\": \"save\"}");
        assertEquals("名字", own.getJSONObject("store").getJSONObject("updated").getJSONArray("hspm_reportplan").getJSONObject(0)
                .getJSONArray("detailshowentity").getJSONObject(0).get("displayalias"));
    }

    @Test
    void sortSettingsAndNameAreCheckedBeforeSave() throws Exception {
        // Three saves in turn: two rows with the same sort number, then a row with its sort rule
        // cleared, then rule 0, which passes the sort checks and stops on the missing plan name.
        JSONObject result = plan("", "{\"setRow\": \"sortrule\", \"row\": 0, \"value\": \"1\"}, {\"setRow\": \"sortnum\", \"row\": 0, \"value\": 2},"
                + "{\"setRow\": \"sortrule\", \"row\": 1, \"value\": \"2\"}, {\"setRow\": \"sortnum\", \"row\": 1, \"value\": 2}, {\"operate\": \"save\"},"
                + "{\"setRow\": \"sortrule\", \"row\": 1, \"value\": \"\"}, {\"operate\": \"save\"},"
                + "{\"setRow\": \"sortrule\", \"row\": 1, \"value\": \"0\"}, {\"operate\": \"save\"}");

        assertEquals("[{\"tip\":\"“工号”的排序顺序码与“姓名”的排序顺序码重复。\"},{\"tip\":\"请填写“工号”的排序规则。\"},{\"tip\":\"请输入方案名称。\"}]",
                result.getString("messages"));
        // Row 1's sort number ends at 0 although it was set to 2, so changing its sort rule
        // afterwards reset it.
        assertEquals(List.of(2, 0), fields(result, "detailshowentity", "sortnum"));
        // None of the three saves went through.
        assertTrue(result.getJSONArray("operations").stream().allMatch(operation -> ((JSONObject) operation).getBooleanValue("cancelled")));
    }
}
