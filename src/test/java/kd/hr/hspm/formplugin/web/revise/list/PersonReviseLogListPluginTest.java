/*
 * Runs the revision-log list and the log detail form through Runs.run on the log example file,
 * reading list rows, opened forms and the form model from the JSON result. The default script
 * lists trial-period logs. The other tests replace billFormId, the plugin list and the custom
 * params to list employment-relation or posting logs, or set kind to form to open the detail form
 * directly. Each line of a revision abstract ends with the platform line separator, so the
 * expected texts are built with System.lineSeparator.
 */
package kd.hr.hspm.formplugin.web.revise.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** The revision logs of a person's trial period and employment relation, and a log's detail, run through the host runner. */
class PersonReviseLogListPluginTest {
    static final Path LOGS = Path.of("examples/revise-log-list.json");

    /**
     * Reads one key from every list row, in row order.
     */
    static List<Object> column(JSONObject result, String key) {
        return result.getJSONObject("list").getJSONArray("rows").stream().map(row -> ((JSONObject) row).get(key)).collect(Collectors.toList());
    }

    @Test
    void trialPeriodLogsShowTheirAbstractAndPeriodAndOpenTheDetail() throws Exception {
        JSONObject result = Runs.run(LOGS, "{}");

        // The rows come with the newest log id first.
        assertEquals(List.of(9003, 9002, 9001), column(result, "id"));
        String lineEnd = System.lineSeparator();
        // An edit log lists each changed field as a change from the old value to the new one, with
        // an empty old value shown as 空. A delete or an add gives a single phrase with no line
        // end.
        assertEquals(List.of("删除试用期", "将生效日期由2024-01-10修订为2024-01-15;" + lineEnd + "将试用期由3修订为6;" + lineEnd + "将预计转正日期由2024-04-15修订为2024-07-15;" + lineEnd
                + "将实际转正日期由空修订为2024-07-15;" + lineEnd, "新增试用期"), column(result, "reviseabstract"));
        // tralperiod is the key as the list uses it.
        assertEquals(List.of("1个月", "6个月", "6个月"), column(result, "tralperiod"));
        // The first opened form is the detail of log 9002, which receives the log id and the log
        // entity name as custom params.
        JSONObject detail = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("hspm_reviselogdetail", detail.get("formId"));
        assertEquals(9002, detail.getJSONObject("customParams").get("reviseLogId"));
        assertEquals("hspm_revtrialperiodlog", detail.getJSONObject("customParams").get("logEntityName"));
    }

    @Test
    void aChangedBaseDataFieldShowsTheNamesOfBothValues() throws Exception {
        // The changed status is a base-data field, so both the old and the new value appear as
        // names.
        JSONObject result = Runs.run(LOGS, "{\"billFormId\": \"hspm_revempentrellog\","
                + "\"plugins\": [\"kd.hr.hspm.formplugin.web.revise.list.EmpEntrelReviseLogListPlugin\"],"
                + "\"customParams\": {\"entityname\": \"hrpi_empentrel\", \"groupname\": \"用工关系\", \"employeeid\": 2001, \"personid\": 1001},"
                + "\"actions\": []}");

        assertEquals(List.of("将劳动关系状态由在职修订为离职;" + System.lineSeparator()), column(result, "reviseabstract"));
    }

    @Test
    void postingLogsNameEachChangedFieldAlsoWhenTheEarlierVersionIsGone() throws Exception {
        JSONObject result = Runs.run(LOGS, "{\"billFormId\": \"hspm_revempposorgrellog\","
                + "\"plugins\": [\"kd.hr.hspm.formplugin.web.revise.list.EmpPosOrgRelReviseLogListPlugin\"],"
                + "\"customParams\": {\"entityname\": \"hrpi_empposorgrel\", \"groupname\": \"任职经历\", \"employeeid\": 2001, \"personid\": 1001},"
                + "\"actions\": []}");

        List<Object> abstracts = column(result, "reviseabstract");
        String lineEnd = System.lineSeparator();
        // Company names are resolved while the status values appear as 1 and 2; a missing earlier
        // value again reads 空.
        assertEquals("将所属公司由空修订为星河科技;" + lineEnd + "将任职状态由1修订为2;" + lineEnd, abstracts.get(0));
        // The second abstract is checked only for the person line; the assertion message prints
        // the whole abstract if the check fails.
        assertTrue(((String) abstracts.get(1)).contains("将人员由空修订为张三;" + lineEnd), (String) abstracts.get(1));
    }

    @Test
    void logDetailIsBuiltFromTheLog() throws Exception {
        // Opens the detail form on its own in VIEW status, with the same two params the list
        // passes.
        JSONObject result = Runs.run(LOGS, "{\"kind\": \"form\", \"form\": \"hspm_reviselogdetail\", \"status\": \"VIEW\","
                + "\"plugins\": [\"kd.hr.hspm.formplugin.web.revise.PersonLogDetailPlugin\"],"
                + "\"customParams\": {\"reviseLogId\": 9002, \"logEntityName\": \"hspm_revtrialperiodlog\"}, \"actions\": []}");

        JSONObject model = result.getJSONObject("model");
        // Model values come back as strings, and createtime is formatted to the second.
        assertEquals("5", model.get("revisetype"));
        assertEquals("录入有误", model.get("revisereason"));
        assertEquals("2024-02-01 09:00:00", model.get("createtime"));
    }
}
