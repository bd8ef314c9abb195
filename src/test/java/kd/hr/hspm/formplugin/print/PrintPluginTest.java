/*
 * Checks two print plugins. PrintInfoPlugin reorders each print dataset newest first and rewrites
 * the maximum end date per table. ResumeListPrintPlugin filters the selected file ids and then
 * opens the template picker with the ids and a count text, or refuses with a message.
 */
package kd.hr.hspm.formplugin.print;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** Print data ordering, and the resume print of the file list. */
class PrintPluginTest {
    @Test
    void printRowsAreNewestFirstAndMaxDateReadsUntilNow() throws Exception {
        // Each dataset is sorted on its own date field: start date, award time or admission date.
        JSONObject print = Runs.run("{\"kind\": \"print\", \"plugins\": [\"kd.hr.hspm.formplugin.print.PrintInfoPlugin\"], \"print\": {"
                + "\"hrpi_preworkexp\": [{\"startdate\": \"2019-03-01\", \"enddate\": \"2020-12-31\"}, {\"startdate\": \"2021-01-01\", \"enddate\": \"9999-12-31\"},"
                + "{\"startdate\": \"2021-01-01\", \"enddate\": \"2022-12-31\"}],"
                + "\"hrpi_empentrel\": [{\"enddate\": \"9999-12-31\"}],"
                + "\"hrpi_perprotitle\": [{\"awardtime\": \"2015-01-01\"}, {\"awardtime\": \"2022-01-01\"}, {\"awardtime\": \"2018-01-01\"}],"
                + "\"hrpi_pereduexp\": [{\"admissiondate\": \"2008-09-01\", \"gradutiondate\": \"2012-07-01\"}, {\"admissiondate\": null, \"gradutiondate\": \"2015-07-01\"},"
                + "{\"admissiondate\": \"2012-09-01\", \"gradutiondate\": \"2015-07-01\"}]}}").getJSONObject("print");

        // Work history sorts by start date descending. The two rows with equal start dates keep
        // their input order, and the maximum end date prints as 至今 (until now).
        assertEquals("[{\"startdate\":\"2021-01-01\",\"enddate\":\"至今\"},{\"startdate\":\"2021-01-01\",\"enddate\":\"2022-12-31\"},"
                + "{\"startdate\":\"2019-03-01\",\"enddate\":\"2020-12-31\"}]", print.getString("hrpi_preworkexp"));
        // In hrpi_empentrel the same maximum end date prints as "-" instead.
        assertEquals("[{\"enddate\":\"-\"}]", print.getString("hrpi_empentrel"));
        assertEquals("[{\"awardtime\":\"2022-01-01\"},{\"awardtime\":\"2018-01-01\"},{\"awardtime\":\"2015-01-01\"}]", print.getString("hrpi_perprotitle"));
        // Education sorts by admission date descending, and the row with a null admission date
        // goes last.
        assertEquals(Arrays.asList("2012-09-01", "2008-09-01", null), print.getJSONArray("hrpi_pereduexp").stream()
                .map(row -> ((JSONObject) row).get("admissiondate")).collect(Collectors.toList()));
    }

    /**
     * Employee 601 has files 3001 and 3002, both on relations with postype 1010. Employee 602 has
     * 3003, on postype 1020, and 3004, with businessstatus 2.
     */
    static final String FILES = "\"hrpi_employee\": [{\"id\": 601}, {\"id\": 602}], \"hbss_postype\": [{\"id\": 1010}, {\"id\": 1020}],"
            + "\"hrpi_empposorgrel\": [{\"id\": 4001, \"postype\": 1010}, {\"id\": 4002, \"postype\": 1020}, {\"id\": 4003, \"postype\": 1010}],"
            + "\"hspm_ermanfile\": [{\"id\": 3001, \"employee\": 601, \"empposrel\": 4001, \"businessstatus\": \"1\"},"
            + "{\"id\": 3002, \"employee\": 601, \"empposrel\": 4003, \"businessstatus\": \"1\"},"
            + "{\"id\": 3003, \"employee\": 602, \"empposrel\": 4002, \"businessstatus\": \"1\"},"
            + "{\"id\": 3004, \"employee\": 602, \"empposrel\": 4003, \"businessstatus\": \"2\"}]";

    static JSONObject resumePrint(String data, String selected) throws Exception {
        return Runs.run("{\"data\": {" + data + "}, \"kind\": \"list\", \"form\": \"bos_list\", \"billFormId\": \"hspm_printfilelist\","
                + "\"plugins\": [\"kd.hr.hspm.formplugin.print.ResumeListPrintPlugin\"],"
                + "\"actions\": [{\"select\": " + selected + "}, {\"operate\": \"selecttplprintext\"}]}");
    }

    @Test
    void resumePrintKeepsOneActiveFullTimeFilePerEmployee() throws Exception {
        // 3003 is dropped for its postype, 3004 for its status, and 3002 as the second file of
        // 601. Only 3001 remains, and the text reports 4 selected and 1 printed.
        JSONObject result = resumePrint(FILES, "[3001, 3002, 3003, 3004]");

        JSONObject params = result.getJSONArray("forms").getJSONObject(0).getJSONObject("customParams");
        assertEquals("bos_selecttemplate", result.getJSONArray("forms").getJSONObject(0).get("formId"));
        assertEquals("hspm_ermanfile", params.get("formid"));
        assertEquals("[3001]", params.getString("pkids"));
        assertEquals("将打印生效中的全职任职档案（共选择：4，将打印1）。", params.get("text"));
    }

    @Test
    void resumePrintRefusesNoneLeftAndTooMany() throws Exception {
        // Both of employee 602's files are filtered out, so printing fails with a message and no
        // form opens.
        JSONObject none = resumePrint(FILES, "[3003, 3004]");
        assertEquals("[{\"message\":\"打印失败：没有符合条件的人员档案。请选择生效中的全职任职档案进行打印。\"}]", none.getString("messages"));
        assertEquals("[]", none.getString("forms"));

        // Builds 1001 ids with no data loaded. The 1,000-row limit refuses the print before any
        // file is looked up.
        StringBuilder pks = new StringBuilder("[1");
        for (int i = 2; i <= 1001; i++) {
            pks.append(',').append(i);
        }
        JSONObject many = resumePrint("", pks.append(']').toString());
        assertEquals("[{\"message\":\"打印失败，一次最多可选择的数据条数为：1,000。\"}]", many.getString("messages"));
    }
}
