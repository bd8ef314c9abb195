/*
 * Checks the non-entry relation and managing-scope edit dialogs through Dialogs.open, and the
 * reporting-relation list of a posting through a run file. Each dialog loads a stored row by its
 * pkid, applies a set and a btnsave click, and has its saved row read back with Dialogs.rows. The
 * list test compares the exact JSON of the listed rows, which includes their order and the keys
 * they leave out.
 */
package kd.hr.hspm.formplugin.web.schedule.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runs;
import kd.hr.hspm.formplugin.web.schedule.draw.dialogform.Dialogs;

/** The non-entry and managing-scope dialogs, and the list of a posting's reporting relations. */
class EmpRelPluginsTest {
    @Test
    void nonEntryAndManagingScopeAreLoadedAndSavedOnBtnsave() throws Exception {
        // The fourth argument lists the dialog's fields as comma-separated, colon-separated words.
        // The custom fragment selects the stored row 9101, and the actions set the enterprise and
        // then save.
        JSONObject nonEntry = Dialogs.open("plugin.EmpNonEntRelEditPlugin", "hspm_empnonentrel_dg", "hrpi_empnonentrel", "enterprise:text:企业,startdate:date:开始日期",
                "EDIT", "\"pkid\": \"9101\"", "", "{\"set\": \"enterprise\", \"value\": \"派遣公司\"}, {\"click\": \"btnsave\"}");
        // The start date is loaded from the stored row and is not touched by the set.
        assertEquals("2019-01-01 00:00:00", nonEntry.getJSONObject("model").get("startdate"));
        // The save updates the same row 9101 with the new enterprise value.
        assertEquals("9101 派遣公司", Dialogs.rows(nonEntry, "updated", "hrpi_empnonentrel").getJSONObject(0).get("id") + " "
                + Dialogs.rows(nonEntry, "updated", "hrpi_empnonentrel").getJSONObject(0).get("enterprise"));

        // The field word also names haos_adminorghr after an empty part. The set passes the base
        // data id 101.
        JSONObject scope = Dialogs.open("plugin.ManagingScopeEditPlugin", "hspm_managingscope_dg", "hrpi_managingscope", "adminorg:basedata:管理范围::haos_adminorghr",
                "EDIT", "\"pkid\": \"9301\"", "", "{\"set\": \"adminorg\", \"value\": 101}, {\"click\": \"btnsave\"}");
        // The saved adminorg is the id 101 that was set.
        assertEquals("9301 101", Dialogs.rows(scope, "updated", "hrpi_managingscope").getJSONObject(0).get("id") + " "
                + Dialogs.rows(scope, "updated", "hrpi_managingscope").getJSONObject(0).get("adminorg"));
    }

    @Test
    void theRelationsOfAPostingAreOrderedByTypeAndTheOpenEndIsBlank() throws Exception {
        // Runs a stored run file with an empty second argument.
        JSONObject result = Runs.run(java.nio.file.Path.of("examples/empsuprel-list.json"), "{}");

        // The expected order is 项目上级, 直接上级, 虚线上级. Only the last row, which ends on 2020-12-31, has
        // an enddate key; the open-ended rows leave it out.
        assertEquals("[{\"id\":7003,\"reporttype.name\":\"项目上级\",\"superior.name\":\"赵总监\",\"startdate\":\"2021-01-01 00:00:00\"},"
                + "{\"id\":7001,\"reporttype.name\":\"直接上级\",\"superior.name\":\"王经理\",\"startdate\":\"2020-01-01 00:00:00\"},"
                + "{\"id\":7002,\"reporttype.name\":\"虚线上级\",\"superior.name\":\"赵总监\",\"startdate\":\"2019-01-01 00:00:00\",\"enddate\":\"2020-12-31 00:00:00\"}]",
                result.getJSONObject("list").getString("rows"));
    }
}
