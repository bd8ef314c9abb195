/*
 * Exercises the sort dialog of the employee file list. sortDialog builds one inline run holding
 * files, employment relations, job relations and employees, a permission on the list entity for
 * the given orgs, the dialog with its pkids and the list as parent, and the scripted actions; grid
 * flattens the dialog's entry rows into a JSON string with fixed keys. The tests cover the missing
 * permission, the content and order of rows, and a confirm that writes the changed sort back and
 * refreshes the parent.
 */
package kd.hr.hspm.formplugin.web.ermanfile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** The sort dialog of the employee file list, run through the host runner. */
class ERManFileIndexPluginTest {
    static JSONObject sortDialog(String orgs, String actions) throws Exception {
        // pkids mix numbers and the string "3002"; file 3003 has no employment relation and its
        // employee 603 has no job relation, and 602's job relation is not the current version.
        return Runs.run("{\"data\": {\"hrpi_empentrel\": [{\"id\": 5001, \"enddate\": \"9999-12-31\", \"servicelength\": 3.46},"
                + "{\"id\": 5002, \"enddate\": \"2025-06-30\", \"servicelength\": 1.04}], \"hrpi_employee\": [{\"id\": 601}, {\"id\": 602}],"
                + "\"hrpi_empjobrel\": [{\"id\": 7001, \"employee\": 601, \"iscurrentversion\": true, \"businessstatus\": \"1\"},"
                + "{\"id\": 7002, \"employee\": 602, \"iscurrentversion\": false, \"businessstatus\": \"1\"}],"
                + "\"hspm_ermanfile\": [{\"id\": 3001, \"number\": \"F001\", \"sort\": \"10\", \"employee\": 601, \"empentrel\": 5001},"
                + "{\"id\": 3002, \"number\": \"f000\", \"sort\": \"9\", \"employee\": 602, \"empentrel\": 5002},"
                + "{\"id\": 3003, \"number\": \"F002\", \"sort\": \"9\", \"employee\": 603}]}, \"user\": {\"id\": 7},"
                + "\"permissions\": [{\"entity\": \"hspm_erfilelist\", \"item\": \"18WM2K7A2SO=\", \"orgs\": " + orgs + "}],"
                + "\"form\": \"hspm_erfilelistsort\", \"customParams\": {\"pkids\": [3001, \"3002\", 3003]}, \"parent\": {\"form\": \"hspm_erfilelist\"},"
                + "\"plugins\": [\"kd.hr.hspm.formplugin.web.ermanfile.ERManFileIndexPlugin\"], \"actions\": [" + actions + "]}");
    }

    @Test
    void withoutTheSortPermissionTheDialogDoesNotOpen() throws Exception {
        // Without any permission entry the dialog is refused before it opens, with a single error.
        JSONObject result = Runs.run("{\"user\": {\"id\": 7}, \"form\": \"hspm_erfilelistsort\","
                + "\"plugins\": [\"kd.hr.hspm.formplugin.web.ermanfile.ERManFileIndexPlugin\"]}");

        assertEquals(false, result.get("opened"));
        assertEquals("[{\"error\":\"无“人员档案”的“排序”权限，请联系管理员。\"}]", result.getString("messages"));
    }

    @Test
    void rowsShowTheEntryFormatsAndSortBySortTextThenNumber() throws Exception {
        // An empty actions string leaves only the opening of the dialog.
        JSONObject opened = sortDialog("\"all\"", "");
        // as a database orders them: the sort as text ("10" before "9"), then the number as text ("F002" before "f000")
        assertEquals("[{\"ermanfile\":3001,\"empjobrel\":7001,\"sort\":\"10\",\"enddate\":\"\",\"servicelength\":3.5},"
                + "{\"ermanfile\":3003,\"empjobrel\":null,\"sort\":\"9\",\"enddate\":\"\",\"servicelength\":0.0},"
                + "{\"ermanfile\":3002,\"empjobrel\":null,\"sort\":\"9\",\"enddate\":\"2025-06-30 00:00:00\",\"servicelength\":1.0}]", grid(opened));

        // The sort of row 2 (file 3002) is set to "0", listsort reorders the grid, and confirm
        // saves.
        JSONObject sorted = sortDialog("\"all\"", "{\"setRow\": \"sort\", \"row\": 2, \"value\": \"0\"}, {\"operate\": \"listsort\"}, {\"operate\": \"confirm\"}");
        assertEquals("[3002, 3001, 3003]", sorted.getJSONObject("grids").getJSONArray("entryentity").stream()
                .map(row -> ((JSONObject) row).get("ermanfile")).collect(java.util.stream.Collectors.toList()).toString());
        // confirm writes the changed sort to the file
        JSONObject updated = sorted.getJSONObject("store").getJSONObject("updated");
        // Only the row whose sort changed is written back.
        assertEquals("[[3002, 0]]", updated.getJSONArray("hspm_ermanfile").stream().map(row -> java.util.List.of(((JSONObject) row).get("id"), ((JSONObject) row).get("sort"))).collect(java.util.stream.Collectors.toList()).toString());
        // After confirming, the parent list is asked to refresh.
        assertEquals("refresh", sorted.getJSONObject("parent").getJSONArray("operations").getJSONObject(0).get("operate"));
    }

    static String grid(JSONObject result) {
        StringBuilder rows = new StringBuilder("[");
        for (Object row : result.getJSONObject("grids").getJSONArray("entryentity")) {
            JSONObject values = (JSONObject) row;
            // An ordered JSONObject keeps the keys in the order listed below, so the text
            // comparison is stable.
            JSONObject shown = new JSONObject(true);
            for (String key : new String[] { "ermanfile", "empjobrel", "sort", "enddate", "servicelength" }) {
                shown.put(key, values.get(key));
            }
            // A comma is added only once something follows the opening bracket; WriteMapNullValue
            // keeps the null empjobrel in the output.
            rows.append(rows.length() > 1 ? "," : "").append(com.alibaba.fastjson.JSON.toJSONString(shown, com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue));
        }
        return rows.append(']').toString();
    }
}
