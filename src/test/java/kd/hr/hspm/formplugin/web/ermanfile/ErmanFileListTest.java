/*
 * Tests the employee file list built from the history tree list plugin and the history query list
 * plugin on the ermanfile example data. fileList runs that list with a file-type permission on org
 * 100 only and splices the given parameters, page cache and actions in as raw JSON. column pulls
 * one column of the list rows and is also used by ErmanFileF7Test. The tests cover a node click,
 * the as-of-date history and the limit of the sort dialog.
 */
package kd.hr.hspm.formplugin.web.ermanfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** The employee file list with the org tree and the as-of-date history, run through the host runner. */
class ErmanFileListTest {
    static JSONObject fileList(String parameters, String pageCache, String actions) throws Exception {
        return Runs.run("{\"data\": \"examples/ermanfile-data.json\", \"user\": {\"id\": 7},"
                + "\"permissions\": [{\"entity\": \"hspm_erfiletype\", \"item\": \"47150e89000000ac\", \"orgs\": [100]}],"
                + "\"parameters\": " + parameters + ", \"pageCache\": " + pageCache + ", \"kind\": \"list\", \"form\": \"hspm_erfiletreelist\","
                + "\"billFormId\": \"hspm_erfilelist\", \"plugins\": [\"kd.hr.hspm.formplugin.web.ermanfile.ErmanFileHisTreeListPlugin\","
                + "\"kd.hr.hspm.formplugin.web.ermanfile.ERManFileQueryHisListPlugin\"], \"actions\": [" + actions + "]}");
    }

    static List<Object> column(JSONObject result, String column) {
        return result.getJSONObject("list").getJSONArray("rows").stream().map(row -> ((JSONObject) row).get(column)).collect(Collectors.toList());
    }

    @Test
    void nodeClickShowsTheFilesOfTheOrgAndItsChildren() throws Exception {
        // Node 100 is clicked, then the F7 filter of the file type column is opened.
        JSONObject result = fileList("{}", "{}", "{\"treeNode\": 100}, {\"filterF7\": \"filetype.id\"}");

        assertEquals(List.of("F001", "F002"), column(result, "number"));
        // The node's filter covers org 100 and its child 101.
        assertEquals("[\"affiliateadminorg.id in [100, 101]\"]", result.getJSONObject("list").getString("filters"));
        assertEquals("[{\"caption\":\"员工档案\",\"id\":\"1\",\"value\":\"1\"}]",
                result.getJSONObject("list").getJSONObject("filterColumns").getJSONObject("filetype.name").getString("comboItems"));
        // The file type F7 only offers types created in the permitted org 100 that are enabled and
        // audited.
        assertEquals("[\"createorg in [100] and (enable = 1)\",\"status = C\"]", result.getJSONObject("f7").getString("filters"));
        // The list sort button is hidden in this run.
        assertEquals(false, result.getJSONObject("view").getJSONObject("listsort").get("visible"));
    }

    @Test
    void pastSearchDateShowsFilesAndNamesOfThatDate() throws Exception {
        String history = "{\"hspm_ermanfile_queryhis\": \"true\", \"hspm_ermanfile_opendefaultorder\": \"true\"}";
        // The search date sits in the page cache as a JSON-encoded string, hence the escaped
        // quotes inside the value.
        JSONObject past = fileList(history, "{\"searchdate\": \"\\\"2020-01-01\\\"\"}", "");
        // On the past date only two files show, with the position and org names valid on that
        // date.
        assertEquals(List.of("F003", "F001"), column(past, "number"));
        assertEquals(List.of("工程师", "工程师"), column(past, "hrpi_empposorgrel.position.name"));
        assertEquals(List.of("分公司", "总部"), column(past, "affiliateadminorg.name"));
        // In the history view the list sort control is not drawn at all.
        assertNull(past.getJSONObject("view").get("listsort"));

        // Without a search date the current files and their current names are shown.
        JSONObject today = fileList(history, "{}", "");
        assertEquals(List.of("F002", "F003", "F001"), column(today, "number"));
        assertEquals(List.of("高级工程师", "高级工程师", "高级工程师"), column(today, "hrpi_empposorgrel.position.name"));
    }

    @Test
    void listSortOpensTheSortDialogForAtMostAThousandRows() throws Exception {
        // Builds ids 1 to 1001, one more than the limit of 1000.
        StringBuilder many = new StringBuilder("1");
        for (int i = 2; i <= 1001; i++) {
            many.append(',').append(i);
        }
        JSONObject tooMany = fileList("{}", "{}", "{\"select\": [" + many + "]}, {\"operate\": \"listsort\"}");
        // Over the limit, listsort only shows a message and opens no form.
        assertEquals("[{\"message\":\"已选数据超出最大限制（1000）\"}]", tooMany.getString("messages"));
        assertEquals("[]", tooMany.getString("forms"));

        // Within the limit, the sort dialog opens as a modal and gets the selected ids as pkids.
        JSONObject form = fileList("{}", "{}", "{\"select\": [3001, 3002]}, {\"operate\": \"listsort\"}").getJSONArray("forms").getJSONObject(0);
        assertEquals("hspm_erfilelistsort", form.get("formId"));
        assertEquals("Modal", form.get("showType"));
        assertEquals("{\"pkids\":[3001,3002]}", form.getString("customParams"));
    }
}
