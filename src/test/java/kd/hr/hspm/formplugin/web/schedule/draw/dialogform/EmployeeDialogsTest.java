/*
 * Drives three employee-file dialogs through the host runner and checks the JSON each run returns:
 * the model, the view, messages, opened forms, and the store of inserted, updated and deleted
 * rows. The calendar and posting cases go through Dialogs.open, which builds the run from a field
 * spec string. trial assembles its run by hand, so the trial-period page can open in VIEW status
 * under another parent form with field maps given whole. Each run plays its actions in order, and
 * Dialogs.rows reads back what the store recorded for one entity.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.dialogform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

/** Work calendar and posting dialogs, and the trial-period page that saves across entities. */
class EmployeeDialogsTest {
    /**
     * Opens the work-calendar dialog with a text field and a date field, and always sets both
     * before pressing btnsave. Only the status and the custom params vary, so the three cases show
     * how the same save is applied in each status.
     */
    static JSONObject calendar(String status, String custom) throws Exception {
        return Dialogs.open("draw.dialogform.WorkCalenRelEditPlugin", "hspm_workcalenrel_dg", "hrpi_workcalenrel",
                "workcalendar:text:工作日历,startdate:date:开始日期", status, custom, "",
                "{\"set\": \"workcalendar\", \"value\": \"综合工时日历\"}, {\"set\": \"startdate\", \"value\": \"2022-01-01\"}, {\"click\": \"btnsave\"}");
    }

    @Test
    void theWorkCalendarIsUpdatedInEditAddedInAddnewAndLeftInView() throws Exception {
        // In EDIT, the pkid in the custom params selects the existing row, so the save is expected
        // as an update of id 9201 carrying the new calendar name, not as an insert.
        JSONObject edited = calendar("EDIT", "\"pkid\": \"9201\", \"employee\": 3000000001");
        assertEquals("9201 综合工时日历", Dialogs.rows(edited, "updated", "hrpi_workcalenrel").getJSONObject(0).get("id") + " "
                + Dialogs.rows(edited, "updated", "hrpi_workcalenrel").getJSONObject(0).get("workcalendar"));

        // In ADDNEW there is no pkid. The employee passed in lands on the inserted row, and the
        // date set as 2022-01-01 comes back with a midnight time.
        JSONObject added = calendar("ADDNEW", "\"employee\": 3000000001, \"person\": 1001");
        assertEquals("3000000001 2022-01-01 00:00:00", Dialogs.rows(added, "inserted", "hrpi_workcalenrel").getJSONObject(0).get("employee") + " "
                + Dialogs.rows(added, "inserted", "hrpi_workcalenrel").getJSONObject(0).get("startdate"));

        // VIEW plays the same set and click actions, but the store stays empty and the dialog
        // stays open, so saving writes nothing in this status.
        JSONObject viewed = calendar("VIEW", "\"pkid\": \"9201\", \"employee\": 3000000001");
        assertEquals("{\"inserted\":{},\"updated\":{},\"deleted\":{}}", viewed.getString("store"));
        assertFalse(viewed.getBooleanValue("closed"));
    }

    @Test
    void thePostingIsLoadedAndItsOrgUpdated() throws Exception {
        // adminorg has an empty flags part followed by refkey haos_adminorghr. The fourth part
        // must stay present, even if blank, for the reference to reach the fifth slot.
        JSONObject result = Dialogs.open("draw.dialogform.EmpPosoRgRelEditPlugin", "hspm_empposorgrel_dg", "hrpi_empposorgrel",
                "adminorg:basedata:部门::haos_adminorghr,startdate:date:开始日期", "EDIT", "\"pkid\": \"6001\"", "",
                "{\"set\": \"adminorg\", \"value\": 100}, {\"click\": \"btnsave\"}");

        // startdate is never set by the actions, so the model holds the value loaded for pkid
        // 6001.
        assertEquals("2020-01-01 00:00:00", result.getJSONObject("model").get("startdate"));
        JSONObject row = Dialogs.rows(result, "updated", "hrpi_empposorgrel").getJSONObject(0);
        // Only adminorg was changed to 100, yet the updated row is expected to still carry
        // position 200 from the loaded record.
        assertEquals("6001 100 200", row.get("id") + " " + row.get("adminorg") + " " + row.get("position"));
    }

    /**
     * Builds the run by hand rather than through Dialogs.build. The form is the display page
     * hspm_trialperiod_dv itself, opened in VIEW under parent hspm_emptrainfile_dv, with no
     * permissions passed. custom is appended after the name member, so it is empty or starts with
     * a comma. A repeated key such as employee replaces the earlier value when parsed.
     */
    static JSONObject trial(String custom, String actions) throws Exception {
        List<Map<String, Object>> fields = List.of(
                Map.of("number", "startdate", "type", "date", "displayname", "试用期开始日期", "pnumber", "hrpi_trialperiod", "isedit", true, "isrequired", false),
                Map.of("number", "probation", "type", "integer", "displayname", "试用期", "pnumber", "hrpi_trialperiod", "isedit", true, "isrequired", false));
        JSONObject customParams = JSON.parseObject("{\"employee\": 3000000001, \"person\": 1001, \"erfileid\": 77, \"name\": \"李四\"" + custom + "}");
        customParams.put("params", JSON.toJSONString(Map.of("pagenumber", "hspm_trialperiod_dv", "mappingFormid", "hrpi_trialperiod", "groupname", "试用期",
                "groups", List.of(Map.of("gname", "试用期", "fields", fields)))));
        JSONObject run = new JSONObject();
        // The seed data is passed as read, with no rows merged in.
        run.put("data", JSON.parseObject(new String(Files.readAllBytes(Path.of("examples/dialog-data.json")), StandardCharsets.UTF_8)));
        run.put("user", Map.of("id", 7));
        run.put("form", "hspm_trialperiod_dv");
        run.put("status", "VIEW");
        run.put("plugins", List.of("kd.hr.hspm.formplugin.web.schedule.draw.dialogform.TrialPeriodDrawPlugin"));
        run.put("parent", Map.of("form", "hspm_emptrainfile_dv"));
        run.put("customParams", customParams);
        run.put("actions", JSON.parseArray("[" + actions + "]"));
        return Runs.run(run.toJSONString());
    }

    @Test
    void theTrialPeriodIsEditedAfterUpdateAndSavedBackInView() throws Exception {
        // On this page, field keys carry the entity prefix, as in hrpi_trialperiod-probation.
        // update makes the page editable, and after do_save the status is expected back at VIEW.
        JSONObject result = trial("", "{\"operate\": \"update\"}, {\"set\": \"hrpi_trialperiod-probation\", \"value\": 3}, {\"operate\": \"do_save\"}");

        assertEquals("VIEW", result.getString("status"));
        JSONObject row = Dialogs.rows(result, "updated", "hrpi_trialperiod").getJSONObject(0);
        // Only probation was set. Id 9401 and the start date are expected from the employee's
        // existing trial-period row, so the save is an update.
        assertEquals("9401 3 2021-01-01 00:00:00", row.get("id") + " " + row.get("probation") + " " + row.get("startdate"));
        assertEquals(true, result.getJSONObject("view").getJSONObject("btnrevise").get("visible"));
    }

    @Test
    void aTrialPeriodIsAddedForAnEmployeeWithoutOne() throws Exception {
        // Employee 3000000002 and person 1002 override the defaults. The save is expected as an
        // insert carrying both ids and the probation of 3.
        JSONObject result = trial(", \"employee\": 3000000002, \"person\": 1002", "{\"operate\": \"update\"}, {\"set\": \"hrpi_trialperiod-probation\", \"value\": 3}, {\"operate\": \"do_save\"}");

        JSONObject row = Dialogs.rows(result, "inserted", "hrpi_trialperiod").getJSONObject(0);
        assertEquals("3000000002 1002 3", row.get("employee") + " " + row.get("person") + " " + row.get("probation"));
    }

    @Test
    void closingWithChangesAsksAndAReviseOpensTheRevisionOfTheGroup() throws Exception {
        // Closing after an unsaved change raises a confirmation with callBackId cancel. No answer
        // follows, so nothing is updated.
        JSONObject closing = trial("", "{\"operate\": \"update\"}, {\"set\": \"hrpi_trialperiod-probation\", \"value\": 3}, {\"operate\": \"close\"}");
        assertEquals("cancel", closing.getJSONArray("messages").getJSONObject(0).get("callBackId"));
        assertEquals(0, Dialogs.rows(closing, "updated", "hrpi_trialperiod").size());

        // do_revise asks first. After Yes, a revision form opens with a caption built from the
        // name passed in and a positive revision record id.
        JSONObject revise = trial("", "{\"operate\": \"do_revise\"}, {\"confirm\": \"Yes\"}");
        JSONObject form = revise.getJSONArray("forms").getJSONObject(0);
        assertEquals("hspm_personrevise 李四的试用期修订 hspm_revtrialperiod", form.get("formId") + " " + form.get("caption") + " "
                + form.getJSONObject("customParams").get("reviseentityname"));
        assertTrue(form.getJSONObject("customParams").getLongValue("reviserecordid") > 0);

        // Passing the employee as a string instead of a number makes the revise fail. The
        // data-error text is expected as the second message, and no form opens.
        JSONObject wrongTyped = trial(", \"employee\": \"3000000001\"", "{\"operate\": \"do_revise\"}, {\"confirm\": \"Yes\"}");
        assertEquals("数据错误，请联系管理员处理。", wrongTyped.getJSONArray("messages").getJSONObject(1).get("error"));
        assertEquals(0, wrongTyped.getJSONArray("forms").size());
    }
}
