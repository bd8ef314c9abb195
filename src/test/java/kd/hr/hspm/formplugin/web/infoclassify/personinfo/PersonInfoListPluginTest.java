/*
 * Drives the person info list through the host runner. Each run loads
 * examples/personinfo-list-data.json and grants user 7 one permission item on hspm_personinfoquery
 * across all orgs. It then plays selections, clicks, confirms, operations and hyperlinks in order.
 * list() splices a raw fragment after these defaults, and the tests expect a repeated key there,
 * such as data or permissions, to replace the default. ids() and messages() pull the shown rows
 * and the message array out of the runner's result for comparison.
 */
package kd.hr.hspm.formplugin.web.infoclassify.personinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** The info-class list (InfoClassifyQueryListPlugin, InfoClassifyListPlugin, PersonInfoListPlugin), run through the host runner. */
class PersonInfoListPluginTest {
    /** Four files: 1001 and 1002 working, 1003 left (batch 77), 1004 on a non-primary position (batch 77). */
    static JSONObject list(String extra, String actions) throws Exception {
        // extra must be empty or begin with a comma. actions is a comma-separated run of action
        // objects, given without the surrounding brackets.
        return Runs.run("{\"data\": \"examples/personinfo-list-data.json\", \"user\": {\"id\": 7},"
                + "\"permissions\": [{\"entity\": \"hspm_personinfoquery\", \"item\": \"4715e1f1000000ac\", \"orgs\": \"all\"}],"
                + "\"kind\": \"list\", \"form\": \"hr_list\", \"billFormId\": \"hspm_personinfolist\","
                + "\"plugins\": [\"kd.hr.hspm.formplugin.web.infoclassify.personinfo.PersonInfoListPlugin\"]" + extra
                + ", \"actions\": [" + actions + "]}");
    }

    static List<Long> ids(JSONObject result) {
        // Row ids are collected in display order, so the assertions also pin the ordering.
        return result.getJSONObject("list").getJSONArray("rows").stream().map(row -> ((JSONObject) row).getLong("id")).collect(Collectors.toList());
    }

    static String messages(JSONObject result) {
        // The messages are serialized back to JSON text so that whole message lists can be
        // compared as strings.
        return result.getJSONArray("messages").toJSONString();
    }

    @Test
    void listShowsWorkingPrimaryFilesRoundedToTheDeclaredScale() throws Exception {
        // No extra settings and no actions: only the initial load runs.
        JSONObject result = list("", "");

        // Of the four files, only the two working files on a primary position are listed. 1003
        // (left) and 1004 (non-primary) are filtered out.
        assertEquals(List.of(1001L, 1002L), ids(result));
        JSONObject first = result.getJSONObject("list").getJSONArray("rows").getJSONObject(0);
        // toPlainString checks the scale as well as the value, so 3.460 would fail where 3.46
        // passes.
        assertEquals("3.46", first.getBigDecimal("entservicelen").toPlainString());
        assertEquals("10.13", first.getBigDecimal("servicelen").toPlainString());
        // The default data gives the KSQL-backed provider; the release-info test below shows the
        // other two cases.
        assertEquals("KsqlListDataProvider", result.getJSONObject("list").getString("provider"));
        // The name column is configured as fixed.
        assertEquals("{\"fixed\":true}", result.getJSONObject("list").getJSONObject("columns").getString("hrpi_person.name"));
        assertEquals("{\"visible\":3}", result.getJSONObject("list").getJSONObject("columns").getString("hrpi_perregion.party.name"));
    }

    @Test
    void initBatchShowsThatBatchOnlyAndHidesTheEditButtons() throws Exception {
        // An initbatch custom parameter narrows the list to that batch and adds an initbatch
        // filter.
        JSONObject result = list(", \"customParams\": {\"initbatch\": \"77\"}", "");

        // 1003 appears although it has left, while 1004 from the same batch stays hidden, so the
        // non-primary exclusion still applies.
        assertEquals(List.of(1003L), ids(result));
        assertTrue(result.getJSONObject("list").getJSONArray("filters").contains("initbatch = 77"));
        // Each of these toolbar buttons is set invisible in batch mode.
        for (String button : List.of("new", "delete", "close", "exportlist", "importdata")) {
            assertEquals(false, result.getJSONObject("view").getJSONObject(button).get("visible"));
        }
        // Without the batch parameter, the delete button's state is never written to the view.
        assertTrue(list("", "").getJSONObject("view").keySet().stream().noneMatch("delete"::equals));
    }

    @Test
    void providerFollowsTheEntityReleaseInfo() throws Exception {
        // This data override replaces the whole default data with a single release-info record. A
        // datasourcetype of es selects the search provider.
        JSONObject es = list(", \"data\": {\"hbp_entityreleaseinfo\": [{\"id\": 1, \"entity\": \"hspm_personinfoquery\", \"datasourcetype\": \"es\"}]}", "");
        // An empty release-info table falls back to the plain provider.
        JSONObject none = list(", \"data\": {\"hbp_entityreleaseinfo\": []}", "");

        assertEquals("EsListDataProvider", es.getJSONObject("list").getString("provider"));
        assertEquals("ListDataProvider", none.getJSONObject("list").getString("provider"));
    }

    @Test
    void deleteAsksWithTheSelectedCountAndDeletesOnYes() throws Exception {
        // Delete with nothing selected gives a tip and runs no operation.
        JSONObject none = list("", "{\"itemClick\": \"delete\"}");
        assertEquals("[{\"tip\":\"请选择要执行的数据。\"}]", messages(none));
        assertTrue(none.getJSONArray("operations").isEmpty());

        // With three rows selected, the confirm shows the count 3, and answering No runs nothing.
        JSONObject no = list("", "{\"select\": [1001, 1002, 1003]}, {\"itemClick\": \"delete\"}, {\"confirm\": \"No\"}");
        assertTrue(messages(no).contains("选中条数：3"));
        assertTrue(no.getJSONArray("operations").isEmpty());

        JSONObject yes = list("", "{\"select\": [1001, 1002]}, {\"itemClick\": \"delete\"}, {\"confirm\": \"Yes\"}");
        // Yes deletes both rows from hspm_personinfoquery. The reloaded list is then empty because
        // 1003 and 1004 were never listed.
        assertEquals(List.of(), ids(yes));
        assertEquals(2, yes.getJSONObject("store").getJSONObject("deleted").getJSONArray("hspm_personinfoquery").size());
        // Only the final message is fixed: the success notice.
        assertTrue(messages(yes).endsWith("{\"success\":\"删除成功\"}]"));
    }

    @Test
    void deleteWithoutThePermissionRunsUnasked() throws Exception {
        // With the permissions list emptied, delete runs at once with no confirm and no message,
        // leaving only 1002.
        JSONObject result = list(", \"permissions\": []", "{\"select\": [1001]}, {\"itemClick\": \"delete\"}");

        assertEquals("[]", messages(result));
        assertEquals(List.of(1002L), ids(result));
    }

    @Test
    void historyOfSeveralRowsIsRefused() throws Exception {
        // hisinfo with two rows selected is refused and cancelled; it accepts a single row.
        JSONObject result = list("", "{\"select\": [1001, 1002]}, {\"operate\": \"hisinfo\"}");

        assertEquals("[{\"error\":\"一次只能操作一条数据。\"}]", messages(result));
        assertEquals(true, result.getJSONArray("operations").getJSONObject(0).get("cancelled"));
    }

    @Test
    void hyperlinkOpensTheDetailAndItsSavedCloseRefreshes() throws Exception {
        // Clicking row 1002's name opens its detail form. Closing that form with returnData counts
        // as a save, which gives a success message and a list refresh.
        JSONObject result = list("", "{\"hyperlink\": 1002, \"field\": \"hrpi_person.name\"}, {\"closeForm\": true, \"returnData\": 1002}");

        JSONObject form = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("hspm_personinfo", form.get("formId"));
        // pkId carries the clicked row's id.
        assertEquals(1002L, form.getLongValue("pkId"));
        assertEquals("基本信息", form.get("caption"));
        assertEquals("EDIT", form.getString("status"));
        assertEquals("[{\"success\":\"保存成功\"}]", messages(result));
        assertEquals("refresh", result.getJSONArray("operations").getJSONObject(0).get("operate"));

        // Closing the detail without returnData shows no message.
        JSONObject closedEmpty = list("", "{\"hyperlink\": 1002}, {\"closeForm\": true}");
        assertEquals("[]", messages(closedEmpty));
    }
}
