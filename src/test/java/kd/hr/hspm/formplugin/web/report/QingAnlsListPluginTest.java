/*
 * Runs the chart-data plugin of the report form through Runs.run on the shared example data and
 * checks the column list, the map from column key to position, paging of rows and the mapping of
 * field types to chart types. The qing helper fills the plan id and start row into one fixed
 * scenario with a page limit of two, and both tests read only the returned qing object.
 */
package kd.hr.hspm.formplugin.web.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** The chart data (QingAnlsListPlugin) of a report's plan, run through the host runner. */
class QingAnlsListPluginTest {
    /**
     * The page cache holds the filter as JSON text inside JSON, so its quotes are escaped twice:
     * backslash-backslash-quote in the Java text block becomes backslash-quote in the scenario,
     * and the plugin then sees a plain JSON string.
     */
    static JSONObject qing(long plan, int startRow) throws Exception {
        return Runs.run("""
                {"data": "examples/empreport-data.json", "kind": "qing", "form": "hspm_reportqing",
                 "plugins": ["kd.hr.hspm.formplugin.web.report.QingAnlsListPlugin"],
                 "pageCache": {"qingFilter": "{\\"report\\": {\\"id\\": %d}}"}, "qing": {"startRow": %d, "limit": 2}}""".formatted(plan, startRow))
                .getJSONObject("qing");
    }

    @Test
    void columnsFollowThePlanAndRowsComeAPageAtATime() throws Exception {
        JSONObject qing = qing(3000000001L, 0);

        assertEquals("{\"key\":\"hrpi_person.number\",\"name\":\"员工编号\",\"entity\":\"hrpi_person\",\"type\":\"String\"}",
                qing.getJSONArray("columns").getString(1));
        // dataindex must agree with the columns array, where the person number sits at index 1.
        assertEquals(1, qing.getJSONObject("dataindex").get("hrpi_person.number"));
        assertEquals("[[\"李雷\",\"E001\",0,null,\"研发部\"],[\"韩梅梅\",\"E002\",0,null,\"研发部\"]]", qing.getString("rows"));
        // With a limit of 2, a start row far past the example rows gives a null rows entry rather
        // than an empty array.
        assertNull(qing(3000000001L, 10001).get("rows"));
    }

    @Test
    void fieldTypesMapToChartTypes() throws Exception {
        JSONObject qing = qing(3000000002L, 0);

        assertEquals(List.of("Boolean", "Int", "Number", "Date", "DateTime", "String"), qing.getJSONArray("columns").stream()
                .map(column -> ((JSONObject) column).getString("type")).toList());
    }
}
