/*
 * Runs the revision detail editors through Runs.run on the trial-period example scenario,
 * replacing parts of it per test: the form, pk, custom parameters, locks already held, and the
 * action list. The tests check that a revision updates the edited version, inserts a copy of the
 * old one and a log linking the two, reports to the parent and releases the person lock. They also
 * cover refused saves with no change, new, duplicate and deleted business objects, the position
 * rules, and the employment relation rules. Store changes are read through rows, and messages
 * through messages.
 */
package kd.hr.hspm.formplugin.web.revise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** The revision detail editors, run through the host runner on a trial period, an employment relation and positions. */
class PersonReviseDetailEditTest {
    /**
     * Scenario file that every run starts from. The JSON given with it supplies that run's actions
     * and any other settings.
     */
    static final Path TRIAL = Path.of("examples/revise-trialperiod.json");

    static JSONObject trial(String actions) throws Exception {
        // Only the actions are given, so the form, pk and parameters come from the scenario file.
        return Runs.run(TRIAL, "{\"actions\": [" + actions + "]}");
    }

    /** A revise form of another entity, on the revise data, opened on the version pk for the employee and person. */
    static JSONObject detail(String entity, String plugin, long pk, long employeeId, String actions) throws Exception {
        // Both entity names are built from entity: for example, empposorgrel gives form
        // hspm_revempposorgrel and entityname hrpi_empposorgrel. The group name and person 1001
        // are the same for every call.
        return Runs.run(TRIAL, "{\"form\": \"hspm_rev" + entity + "\", \"pk\": " + pk + ", \"plugins\": [\"kd.hr.hspm.formplugin.web.revise."
                + plugin + "\"], \"customParams\": {\"entityname\": \"hrpi_" + entity + "\", \"reviseentityname\": \"hspm_rev" + entity
                + "\", \"groupname\": \"任职经历\", \"employeeid\": " + employeeId + ", \"personid\": 1001}, \"actions\": [" + actions + "]}");
    }

    /** The rows the run inserted, updated or deleted (change) in the entity. */
    static JSONArray rows(JSONObject result, String change, String entity) {
        // fastjson returns null here when the run touched no row of that entity in that kind of
        // change.
        return result.getJSONObject("store").getJSONObject(change).getJSONArray(entity);
    }

    static String messages(JSONObject result) {
        return result.getString("messages");
    }

    @Test
    void revisingTheProbationSavesTheVersionWithALogAndReopensItInView() throws Exception {
        // Enters edit, changes the probation from 6 to 3, and saves the revision.
        JSONObject result = trial("{\"operate\": \"reviseedit\"}, {\"set\": \"probation\", \"value\": 3}, {\"operate\": \"revisesave\"}");

        // The edited version keeps id 7001, and its pre-regular date matches the one the unit-1
        // case below computes for probation 3.
        JSONObject saved = rows(result, "updated", "hrpi_trialperiod").getJSONObject(0);
        assertEquals(7001, saved.get("id"));
        assertEquals(3, saved.get("probation"));
        assertEquals("2024-04-15 00:00:00", saved.get("preregulardate"));
        // The old values go into a newly inserted row with its own id and the old probation of 6.
        // The log links that row as revisebefore to 7001 as reviseafter.
        JSONObject log = rows(result, "inserted", "hspm_revtrialperiodlog").getJSONObject(0);
        assertEquals("5", log.get("revisetype"));
        assertEquals(7001, log.get("reviseafter"));
        JSONObject before = rows(result, "inserted", "hrpi_trialperiod").getJSONObject(0);
        assertEquals(before.get("id"), log.get("revisebefore"));
        assertEquals(6, before.get("probation"));
        // Success is reported to the parent, which reopens the form in VIEW. The lock map is
        // emptied and the editor closes.
        assertEquals("[{\"success\":\"保存成功\"}]", messages(result.getJSONObject("parent")));
        assertEquals("VIEW", result.getJSONObject("parent").getJSONArray("forms").getJSONObject(0).getString("status"));
        assertEquals("{}", result.getString("locks"));
        assertEquals(true, result.get("closed"));
    }

    @Test
    void savedMessageNamesTheFieldsSetOnEveryHistoryVersion() throws Exception {
        // The message counts two history versions updated with the new status, and the second
        // updated row carries the new value.
        JSONObject result = trial("{\"operate\": \"reviseedit\"}, {\"set\": \"regstatus\", \"value\": \"1\"}, {\"operate\": \"revisesave\"}");

        assertEquals("[{\"success\":\"保存成功，并已更新“试用期”下历史记录中的“转正状态”（已更新的历史记录的条数：2）。\"}]",
                messages(result.getJSONObject("parent")));
        assertEquals("1", rows(result, "updated", "hrpi_trialperiod").getJSONObject(1).get("regstatus"));
    }

    @Test
    void savingWithoutAChangeIsRefusedAndWritesNothing() throws Exception {
        // Changing only the revision reason is not counted as a data change. The save, which is
        // the second operation, is cancelled, and the store records nothing in any change.
        JSONObject result = trial("{\"operate\": \"reviseedit\"}, {\"set\": \"revisereason\", \"value\": \"核对\"}, {\"operate\": \"revisesave\"}");

        assertEquals("[{\"tip\":\"无信息变更，请确认是否已变更信息。\"}]", messages(result));
        assertEquals(true, result.getJSONArray("operations").getJSONObject(1).get("cancelled"));
        assertEquals("{\"inserted\":{},\"updated\":{},\"deleted\":{}}", result.getString("store"));
    }

    @Test
    void editingNeedsThePersonLockAndCancellingReleasesIt() throws Exception {
        // The lock key joins the revise entity, person 1001 and personrevise. While user 9 holds
        // it, edit is refused and the form stays in VIEW.
        JSONObject locked = Runs.run(TRIAL, "{\"locks\": {\"hspm_revtrialperiod/1001/personrevise\": 9}, \"actions\": [{\"operate\": \"reviseedit\"}]}");
        assertEquals("[{\"tip\":\"数据已被用户9锁定，请稍后再试。\"}]", messages(locked));
        assertEquals("VIEW", locked.getString("status"));

        // Cancelling after a change asks first. On Yes, the model returns to probation 6, the lock
        // is released and the form goes back to VIEW.
        JSONObject cancelled = trial("{\"operate\": \"reviseedit\"}, {\"set\": \"probation\", \"value\": 3}, {\"operate\": \"revisecancel\"}, {\"confirm\": \"Yes\"}");
        assertEquals("{}", cancelled.getString("locks"));
        assertEquals(6, cancelled.getJSONObject("model").get("probation"));
        assertEquals("VIEW", cancelled.getString("status"));
    }

    @Test
    void preRegularDateFollowsEntryDateProbationAndUnitUnlessTypedIn() throws Exception {
        // For probation 3 counted from the same entry date, each unit code gives a different
        // pre-regular date.
        String[][] cases = { { "1", "2024-04-15" }, { "2", "2024-02-05" }, { "3", "2024-01-18" } };
        for (String[] unitAndDate : cases) {
            JSONObject result = trial("{\"operate\": \"reviseedit\"}, {\"set\": \"probationunit\", \"value\": \"" + unitAndDate[0] + "\"},"
                    + "{\"set\": \"probation\", \"value\": 3}");
            assertEquals(unitAndDate[1] + " 00:00:00", result.getJSONObject("model").get("preregulardate"), "unit " + unitAndDate[0]);
        }
        // Once the date has been typed in, a later probation change leaves it unchanged.
        JSONObject typed = trial("{\"operate\": \"reviseedit\"}, {\"set\": \"preregulardate\", \"value\": \"2024-12-31\"}, {\"set\": \"probation\", \"value\": 3}");
        assertEquals("2024-12-31 00:00:00", typed.getJSONObject("model").get("preregulardate"));
    }

    @Test
    void aNewTrialPeriodStartsOnTheEmployeesStartDateAndIsSavedAsItsOwnBusinessObject() throws Exception {
        // formSource nodatanewbo with employee 2003 and person 1003 opens an empty ADDNEW form,
        // and the parent form is given the same parameters.
        String params = "{\"entityname\": \"hrpi_trialperiod\", \"reviseentityname\": \"hspm_revtrialperiod\", \"groupname\": \"试用期\","
                + "\"employeeid\": 2003, \"personid\": 1003, \"formSource\": \"nodatanewbo\"}";
        JSONObject result = Runs.run(TRIAL, "{\"status\": \"ADDNEW\", \"pk\": null, \"customParams\": " + params + ", \"parent\": {\"form\": "
                + "\"hspm_personrevise\", \"customParams\": " + params + "}, \"actions\": [{\"set\": \"probationunit\", \"value\": \"1\"},"
                + "{\"set\": \"probation\", \"value\": 2}, {\"operate\": \"revisesave\"}]}");

        // The entry date is taken from the employee's start date, and the pre-regular date follows
        // from it with probation 2 of unit 1.
        JSONObject saved = rows(result, "inserted", "hrpi_trialperiod").getJSONObject(0);
        assertEquals("2021-01-01 00:00:00", saved.get("entrydate"));
        assertEquals("2021-03-01 00:00:00", saved.get("preregulardate"));
        // The new row is its own business object, so boid equals its id. Its log carries
        // revisetype 0, where the edit above logged 5.
        assertEquals(saved.get("id"), saved.get("boid"));
        assertEquals(2003, saved.get("employee"));
        assertEquals("0", rows(result, "inserted", "hspm_revtrialperiodlog").getJSONObject(0).get("revisetype"));
        assertEquals("[{\"success\":\"保存成功\"}]", messages(result.getJSONObject("parent")));
    }

    @Test
    void aSecondTrialPeriodIsRefused() throws Exception {
        // The scenario's person already has a trial period, so adding another is refused with an
        // error and the operation is cancelled.
        JSONObject result = trial("{\"operate\": \"revisenewbo\"}, {\"close\": true}");

        assertEquals("[{\"error\":\"已有试用期信息，不允许新增。\"}]", messages(result));
        assertEquals(true, result.getJSONArray("operations").getJSONObject(0).get("cancelled"));
        // the lock taken for the new one is released
        assertTrue(result.getJSONObject("locks").isEmpty());

        // another user's lock is kept
        JSONObject locked = Runs.run(TRIAL, "{\"locks\": {\"hspm_revtrialperiod/1001/personrevise\": 9}, \"actions\": [{\"operate\": \"revisenewbo\"}]}");
        assertEquals("{\"hspm_revtrialperiod/1001/personrevise\":9}", locked.getString("locks"));
    }

    @Test
    void deletingTheTrialPeriodAsksThenDeletesEveryVersionWithALog() throws Exception {
        // On Yes, both versions are marked with datastatus -2, so they appear among the updated
        // rows rather than the deleted ones, and a log with revisetype 1 is inserted.
        JSONObject result = trial("{\"operate\": \"deleteboconfirm\"}, {\"confirm\": \"Yes\"}");

        assertTrue(messages(result).contains("确认要删除试用期吗？"));
        JSONArray deleted = rows(result, "updated", "hrpi_trialperiod");
        assertEquals(List.of("-2", "-2"), List.of(deleted.getJSONObject(0).get("datastatus"), deleted.getJSONObject(1).get("datastatus")));
        assertEquals("1", rows(result, "inserted", "hspm_revtrialperiodlog").getJSONObject(0).get("revisetype"));
        assertEquals("[{\"success\":\"删除成功\"}]", messages(result.getJSONObject("parent")));
        // The parent gets the success message and a refresh operation, and the lock is released.
        assertEquals("refresh", result.getJSONObject("parent").getJSONArray("operations").getJSONObject(0).get("operate"));
        assertEquals("{}", result.getString("locks"));
    }

    @Test
    void theLastEffectivePositionIsNotDeletedAndAnotherOneAsksAboutTheFile() throws Exception {
        String plugin = "EmpPosOrgRelReviseDetailPlugin";
        // Position 4001 is the last one covering employee 2001's employment period named in the
        // error, so its deletion is refused and the lock is freed.
        JSONObject last = detail("empposorgrel", plugin, 4001, 2001, "{\"operate\": \"deleteboconfirm\"}");
        assertEquals("[{\"error\":\"删除失败，用工开始到结束期间[2020-01-01，至今]需至少保留一条任职信息。\"}]", messages(last));
        assertEquals("{}", last.getString("locks"));

        // Position 4003 of employee 2003 may be deleted, but the editor first asks, because the
        // linked employee file would be discarded.
        JSONObject other = detail("empposorgrel", plugin, 4003, 2003, "{\"operate\": \"deleteboconfirm\"}");
        assertEquals("[{\"confirm\":\"删除任职后关联的“员工档案”将被废弃，且无法恢复，请确认是否继续？\",\"callBackId\":\"revisedeletebo\"}]", messages(other));
    }

    @Test
    void deletingAPositionWithoutTheFileParameterTellsAndRefreshesTheParent() throws Exception {
        JSONObject result = detail("empposorgrel", "EmpPosOrgRelReviseDetailPlugin", 4003, 2003, "{\"operate\": \"deleteboconfirm\"}, {\"confirm\": \"Yes\"}");

        // The confirmed delete marks the position -2 as an update, and the parent is told and
        // refreshed.
        assertEquals("-2", rows(result, "updated", "hrpi_empposorgrel").getJSONObject(0).get("datastatus"));
        assertEquals("[{\"success\":\"删除成功\"}]", messages(result.getJSONObject("parent")));
        assertEquals("refresh", result.getJSONObject("parent").getJSONArray("operations").getJSONObject(0).get("operate"));
    }

    @Test
    void theLockIsReleasedWhenAPositionWithoutFileIsNotDeletedAndWhenANewOneIsCancelled() throws Exception {
        // Position 4004 is not deleted, yet the lock taken for the attempt is still freed.
        JSONObject noFile = detail("empposorgrel", "EmpPosOrgRelReviseDetailPlugin", 4004, 2003, "{\"operate\": \"deleteboconfirm\"}");
        assertEquals("{}", noFile.getString("locks"));

        // An ADDNEW form with revisetype newbo and oldId 7001 starts while user 7, the running
        // user, holds the lock. Cancelling and confirming frees the lock and reopens the parent on
        // the old id.
        JSONObject cancelled = Runs.run(TRIAL, "{\"status\": \"ADDNEW\", \"pk\": null, \"locks\": {\"hspm_revtrialperiod/1001/personrevise\": 7},"
                + "\"customParams\": {\"entityname\": \"hrpi_trialperiod\", \"reviseentityname\": \"hspm_revtrialperiod\", \"groupname\": \"试用期\","
                + "\"employeeid\": 2001, \"personid\": 1001, \"revisetype\": \"newbo\", \"oldId\": 7001}, \"actions\": [{\"set\": \"probation\", \"value\": 2},"
                + "{\"operate\": \"revisecancel\"}, {\"confirm\": \"Yes\"}]}");
        assertEquals("{}", cancelled.getString("locks"));
        assertEquals(7001L, cancelled.getJSONObject("parent").getJSONArray("forms").getJSONObject(0).getLongValue("pkId"));
    }

    @Test
    void revisingThePostingStatusNamesItInTheSavedMessage() throws Exception {
        // Changing the posting status of position 4001 updates one history record, and the saved
        // message names the field and the count.
        JSONObject result = detail("empposorgrel", "EmpPosOrgRelReviseDetailPlugin", 4001, 2001, "{\"operate\": \"reviseedit\"},"
                + "{\"set\": \"posstatus\", \"value\": \"3\"}, {\"set\": \"revisereason\", \"value\": \"更正\"}, {\"operate\": \"revisesave\"}");

        assertEquals("[{\"success\":\"保存成功，并已更新“任职经历”下历史记录中的“任职状态”（已更新的历史记录的条数：1）。\"}]",
                messages(result.getJSONObject("parent")));
    }

    @Test
    void standardPositionNeedsTheAdminOrgFirst() throws Exception {
        // Opening the standard position F7 before an admin org is chosen is cancelled with a tip,
        // and the field is marked as required.
        JSONObject result = detail("empposorgrel", "EmpPosOrgRelReviseDetailPlugin", 4001, 2001, "{\"f7\": \"stdpositionvid\"}");

        assertEquals("[{\"tip\":\"请先选择行政组织，再选择标准岗位。\"}]", messages(result));
        assertEquals(true, result.getJSONObject("f7").get("cancelled"));
        assertEquals(true, result.getJSONObject("view").getJSONObject("stdpositionvid").get("mustInput"));
    }

    @Test
    void continuedEmploymentCountsServiceFromTheFirstRelationAndDeletingReleasesTheLock() throws Exception {
        // Only the delete attempt runs. The model's service length is the number of days since the
        // first relation began, divided by 365 and rounded half up to two places; for example,
        // 3650 days gives 10.00.
        JSONObject result = detail("empentrel", "EmpEntrelReviseDetailPlugin", 5001, 2001, "{\"operate\": \"deleteboconfirm\"}");

        BigDecimal years = BigDecimal.valueOf(ChronoUnit.DAYS.between(LocalDate.of(2015, 1, 1), LocalDate.now()))
                .divide(BigDecimal.valueOf(365), 2, RoundingMode.HALF_UP);
        assertEquals(years, result.getJSONObject("model").getBigDecimal("servicelength"));
        // The refused or unconfirmed delete attempt also leaves the lock map empty.
        assertEquals("{}", result.getString("locks"));
    }

    @Test
    void choosingALabourRelationStatusTakesItsTypeAndPeriod() throws Exception {
        // Setting the labour relation status to 1 fills laborreltype and labrelstatusprd from that
        // status's own data.
        JSONObject model = detail("empentrel", "EmpEntrelReviseDetailPlugin", 5001, 2001,
                "{\"operate\": \"reviseedit\"}, {\"set\": \"laborrelstatus\", \"value\": 1}").getJSONObject("model");

        assertEquals(1, model.get("laborreltype"));
        assertEquals(1010, model.get("labrelstatusprd"));
    }
}
