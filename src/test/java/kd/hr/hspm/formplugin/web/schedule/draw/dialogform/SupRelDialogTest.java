/*
 * Tests the reporting-relation dialog, opened by hand with an empty group list and fixed person
 * 1001, employee 3000000001 and depemp 500. add turns a report type, a chosen file and a start
 * date into set actions followed by a save, and a case may chain several of these in one run. The
 * results cover an insert that takes its superior from the file, refusals, an overlap that cuts an
 * older relation after Yes, and the edit and expiry paths.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.dialogform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** The reporting-relation dialog adds, changes and ends superiors through the hrpi work-role service. */
class SupRelDialogTest {
    static JSONObject open(String status, String custom, String actions) throws Exception {
        // custom is appended after the fixed members and a comma. Every caller passes at least
        // cus_status, and a repeated key overrides the fixed one.
        JSONObject customParams = JSON.parseObject("{\"person\": 1001, \"employee\": 3000000001, \"depemp\": 500, " + custom + "}");
        customParams.put("params", JSON.toJSONString(Map.of("pagenumber", "hspm_empsuprel_dv", "mappingFormid", "hrpi_empsuprel", "groups", List.of())));
        JSONObject run = new JSONObject();
        run.put("data", JSON.parseObject(new String(Files.readAllBytes(Path.of("examples/dialog-data.json")), StandardCharsets.UTF_8)));
        run.put("user", Map.of("id", 7));
        // Grants the dialog form the same two permission items on all orgs that Dialogs.build
        // grants.
        run.put("permissions", List.of(Map.of("entity", "hspm_empsuprel_dg", "item", "4715a0df000000ac", "orgs", "all"),
                Map.of("entity", "hspm_empsuprel_dg", "item", "47156aff000000ac", "orgs", "all")));
        run.put("form", "hspm_empsuprel_dg");
        run.put("status", status);
        run.put("plugins", List.of("kd.hr.hspm.formplugin.web.schedule.draw.dialogform.EmpSupRelEditPlugin"));
        run.put("parent", Map.of("form", "hspm_empsuprel_dv"));
        run.put("customParams", customParams);
        run.put("actions", JSON.parseArray("[" + actions + "]"));
        return Runs.run(run.toJSONString());
    }

    /**
     * newsuperior takes a list of file ids, and here it gets a single one.
     */
    static String add(long type, long file, String start) {
        return "{\"set\": \"reporttype\", \"value\": " + type + "}, {\"set\": \"newsuperior\", \"value\": [" + file + "]}, {\"set\": \"startdate\", \"value\": \""
                + start + "\"}, {\"click\": \"btnsave\"}";
    }

    @Test
    void aNewTypeGetsTheSuperiorOfTheChosenFileAndTheFilePageIsRefreshed() throws Exception {
        // Choosing file 79 is expected to give superior 1003 and superiordepemp 502 on the
        // inserted row. The end date is 2999-12-31, the parent receives the success message, and
        // the dialog closes.
        JSONObject result = open("ADDNEW", "\"cus_status\": \"cus_addnew\"", add(1030, 79, "2022-01-01"));

        JSONObject row = Dialogs.rows(result, "inserted", "hrpi_empsuprel").getJSONObject(0);
        assertEquals("500 1030 1003 502 2022-01-01 00:00:00 2999-12-31 00:00:00", row.get("depemp") + " " + row.get("reporttype") + " " + row.get("superior")
                + " " + row.get("superiordepemp") + " " + row.get("startdate") + " " + row.get("enddate"));
        assertEquals("[{\"success\":\"保存成功\"}]", result.getJSONObject("parent").getString("messages"));
        assertTrue(result.getBooleanValue("closed"));
    }

    @Test
    void anEmptyTypeATypeThatExistsAndAStartBeforeThePostingAreRefused() throws Exception {
        // Three saves run in one run: one with no type, one with type 1010, which the message
        // reports as already present, and one starting in 2019, before the posting start of
        // 2019-06-01. Each gives its error in order, and nothing is stored.
        JSONObject result = open("ADDNEW", "\"cus_status\": \"cus_addnew\"",
                "{\"click\": \"btnsave\"}, " + add(1010, 79, "2022-01-01") + ", " + add(1030, 79, "2019-01-01"));

        assertEquals("[{\"error\":\"汇报关系类型不能为空。\"},{\"error\":\"汇报关系类型“直接上级”已存在，请勿重复添加。\"},"
                + "{\"error\":\"开始日期应晚于或等于员工当前任职开始日期（2019-06-01）。\"}]", result.getString("messages"));
        assertEquals("{\"inserted\":{},\"updated\":{},\"deleted\":{}}", result.getString("store"));
    }

    @Test
    void anOverlapWithAnEndedRelationAsksAndOnYesCutsItTheDayBefore() throws Exception {
        // A start of 2020-06-01 overlaps an ended relation that runs to 2020-12-31, so the save
        // asks first. After Yes, relation 7002 ends on 2020-05-31, and a relation with superior
        // 1002 starts on 2020-06-01.
        JSONObject result = open("ADDNEW", "\"cus_status\": \"cus_addnew\"", add(1020, 78, "2020-06-01") + ", {\"confirm\": \"Yes\"}");

        assertEquals("检测到2020-06-01~2020-12-31存在汇报上级：赵总监，保存后会覆盖原汇报关系，是否确认保存？",
                result.getJSONArray("messages").getJSONObject(0).get("confirm"));
        JSONObject cut = Dialogs.rows(result, "updated", "hrpi_empsuprel").getJSONObject(0);
        assertEquals("7002 2020-05-31 00:00:00", cut.get("id") + " " + cut.get("enddate"));
        assertEquals("1002 2020-06-01 00:00:00", Dialogs.rows(result, "inserted", "hrpi_empsuprel").getJSONObject(0).get("superior") + " "
                + Dialogs.rows(result, "inserted", "hrpi_empsuprel").getJSONObject(0).get("startdate"));
    }

    @Test
    void aChangedSuperiorEndsTheOldRelationAndAnExpiryEndsItOnTheDate() throws Exception {
        // In cus_edit, the field is newsuperior suffixed with the report type 1010. A new superior
        // from 2023-01-01 ends relation 7001 on 2022-12-31 with businessstatus 2 and inserts a
        // relation with superior 1003.
        JSONObject changed = open("EDIT", "\"cus_status\": \"cus_edit\", \"pkid\": \"7001\", \"reporttype\": \"1010\"",
                "{\"set\": \"newsuperior_1010\", \"value\": [79]}, {\"set\": \"startdate\", \"value\": \"2023-01-01\"}, {\"click\": \"btnsave\"}");
        assertEquals("7001 2022-12-31 00:00:00 2", Dialogs.rows(changed, "updated", "hrpi_empsuprel").getJSONObject(0).get("id") + " "
                + Dialogs.rows(changed, "updated", "hrpi_empsuprel").getJSONObject(0).get("enddate") + " "
                + Dialogs.rows(changed, "updated", "hrpi_empsuprel").getJSONObject(0).get("businessstatus"));
        assertEquals(1003, Dialogs.rows(changed, "inserted", "hrpi_empsuprel").getJSONObject(0).get("superior"));

        // cus_expire only sets an end date. After Yes, relation 7001 is updated to end on
        // 2024-01-31, and no row is inserted.
        JSONObject expired = open("EDIT", "\"cus_status\": \"cus_expire\", \"pkid\": \"7001\", \"reporttype\": \"1010\"",
                "{\"set\": \"enddate\", \"value\": \"2024-01-31\"}, {\"click\": \"btnsave\"}, {\"confirm\": \"Yes\"}");
        assertEquals("7001 2024-01-31 00:00:00", Dialogs.rows(expired, "updated", "hrpi_empsuprel").getJSONObject(0).get("id") + " "
                + Dialogs.rows(expired, "updated", "hrpi_empsuprel").getJSONObject(0).get("enddate"));
        assertEquals(0, Dialogs.rows(expired, "inserted", "hrpi_empsuprel").size());
    }
}
