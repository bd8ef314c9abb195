/*
 * Runs the edit dialogs for training, project experience, and practising and occupational
 * qualifications through Dialogs.open, reading stored rows with Dialogs.rows. dates builds the
 * common script: set a start field, set an end field, click save. A training may start and end on
 * the same day, while a practising or occupational qualification refuses equal dates. A refused
 * save shows a tip and leaves the store empty.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.dialogform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** Training, project experience and the two qualifications, whose dialogs check the order of two dates on save. */
class DateRuleDialogsTest {
    /**
     * Values are set as strings, and save is clicked last, so the check sees both dates.
     */
    static String dates(String start, String end, String startValue, String endValue) {
        return "{\"set\": \"" + start + "\", \"value\": \"" + startValue + "\"}, {\"set\": \"" + end + "\", \"value\": \"" + endValue + "\"}, {\"click\": \"btnsave\"}";
    }

    /**
     * Fixes the training dialog with its name, the two dates and an attachment panel; the status
     * and custom params come from each test.
     */
    static JSONObject training(String status, String custom, String actions) throws Exception {
        return Dialogs.open("draw.dialogform.EmpTrainFileCardEditPlugin", "hspm_emptrainfile_dg", "hrpi_emptrainfile",
                "name:text:培训名称,startdate:date:开始日期,enddate:date:结束日期,attachmentpanelap_std:attachment:附件", status, custom, "", actions);
    }

    @Test
    void aTrainingEndingBeforeItStartsIsNotSavedAndOneOfADayIsSavedWithItsUpload() throws Exception {
        String add = "\"cus_status\": \"cus_addnew\", \"person\": 1001";
        // A start one day after the end gives the tip, stores nothing and keeps the dialog open.
        JSONObject refused = training("ADDNEW", add, dates("startdate", "enddate", "2021-05-02", "2021-05-01"));
        assertEquals("[{\"tip\":\"开始日期应早于结束日期。\"}]", refused.getString("messages"));
        assertEquals("{\"inserted\":{},\"updated\":{},\"deleted\":{}}", refused.getString("store"));
        assertFalse(refused.getBooleanValue("closed"));

        // The file is uploaded before the save. The one-day training is stored with the date at
        // 00:00:00, and the attachment row's pkid equals the new training's id.
        JSONObject saved = training("ADDNEW", add, "{\"upload\": \"attachmentpanelap_std\", \"files\": [{\"uid\": \"t1\", \"name\": \"证书.pdf\"}]}, "
                + dates("startdate", "enddate", "2021-05-01", "2021-05-01"));
        JSONObject row = Dialogs.rows(saved, "inserted", "hrpi_emptrainfile").getJSONObject(0);
        assertEquals("1001 2021-05-01 00:00:00", row.get("person") + " " + row.get("enddate"));
        JSONObject attachment = Dialogs.rows(saved, "inserted", "bos_attachment").getJSONObject(0);
        assertEquals(String.valueOf(row.get("id")) + " 证书.pdf", attachment.get("pkid") + " " + attachment.get("name"));
        assertTrue(saved.getBooleanValue("closed"));
    }

    @Test
    void anEditedTrainingIsUpdatedByItsPkid() throws Exception {
        // The pkid is passed as the string 7101.
        String edit = "\"cus_status\": \"cus_edit\", \"pkid\": \"7101\"";
        // with the name changed, and with only the attachments changed
        for (String setName : new String[] {"{\"set\": \"name\", \"value\": \"消防培训\"}, ", ""}) {
            // The seed attaches old file t1 to 7101. Each run uploads t2, removes t1 and then
            // saves.
            JSONObject result = Dialogs.open("draw.dialogform.EmpTrainFileCardEditPlugin", "hspm_emptrainfile_dg", "hrpi_emptrainfile",
                    "name:text:培训名称,attachmentpanelap_std:attachment:附件", "EDIT", edit, "\"bos_attachment\": [{\"id\": 1, \"formid\": \"hrpi_emptrainfile\","
                    + " \"pkid\": \"7101\", \"attachkey\": \"attachmentpanelap_std\", \"uid\": \"t1\", \"name\": \"旧.pdf\"}]",
                    setName + "{\"upload\": \"attachmentpanelap_std\", \"files\": [{\"uid\": \"t2\", \"name\": \"新.pdf\"}]},"
                    + "{\"remove\": \"attachmentpanelap_std\", \"files\": [{\"uid\": \"t1\"}]}, {\"click\": \"btnsave\"}");

            // The update of the row itself is checked only in the run that changed the name.
            if (!setName.isEmpty()) {
                assertEquals("7101 消防培训", Dialogs.rows(result, "updated", "hrpi_emptrainfile").getJSONObject(0).get("id") + " "
                        + Dialogs.rows(result, "updated", "hrpi_emptrainfile").getJSONObject(0).get("name"));
            }
            // In both runs t2 is inserted and t1 deleted; the assertion message is the name
            // action, which is empty in the attachments-only run.
            assertEquals("t2 t1", Dialogs.rows(result, "inserted", "bos_attachment").getJSONObject(0).get("uid") + " "
                    + Dialogs.rows(result, "deleted", "bos_attachment").getJSONObject(0).get("uid"), setName);
        }
    }

    @Test
    void anEditedProjectOrQualificationIsLoadedAndUpdatedByItsPkid() throws Exception {
        // Each triple gives the plugin, the entity suffix and the date field. The same row 7301 is
        // seeded for each entity and changed to 2021-01-01.
        for (String[] dialog : new String[][] {{"EmpProExpCardEditPlugin", "empproexp", "startdate"}, {"PerPractQualCardEditPlugin", "perpractqual", "registratedate"},
                {"PerOcpQualCardEditPlugin", "perocpqual", "registratedate"}}) {
            String entity = "hrpi_" + dialog[1];
            JSONObject result = Dialogs.open("draw.dialogform." + dialog[0], "hspm_" + dialog[1] + "_dg", entity, dialog[2] + ":date:日期", "EDIT",
                    "\"cus_status\": \"cus_edit\", \"pkid\": \"7301\"", "\"" + entity + "\": [{\"id\": 7301, \"boid\": 7301, \"person\": 1001,"
                            + "\"iscurrentversion\": true, \"datastatus\": \"1\", \"" + dialog[2] + "\": \"2020-01-01\"}]",
                    "{\"set\": \"" + dialog[2] + "\", \"value\": \"2021-01-01\"}, {\"click\": \"btnsave\"}, {\"operate\": \"do_save\"}");

            // The save and do_save update the loaded row instead of inserting one, keeping its
            // person 1001.
            assertEquals("[]", result.getString("messages"));
            assertEquals(0, Dialogs.rows(result, "inserted", entity).size());
            JSONObject updated = Dialogs.rows(result, "updated", entity).getJSONObject(0);
            assertEquals("7301 1001 2021-01-01 00:00:00", updated.get("id") + " " + updated.get("person") + " " + updated.get(dialog[2]));
        }
    }

    @Test
    void projectExperienceHasTheSameDateRule() throws Exception {
        // Same reversed dates as the training run.
        JSONObject result = Dialogs.open("draw.dialogform.EmpProExpCardEditPlugin", "hspm_empproexp_dg", "hrpi_empproexp",
                "project:text:项目,startdate:date:开始日期,enddate:date:结束日期", "ADDNEW", "\"cus_status\": \"cus_addnew\", \"person\": 1001", "",
                dates("startdate", "enddate", "2021-05-02", "2021-05-01"));

        assertEquals("[{\"tip\":\"开始日期应早于结束日期。\"}]", result.getString("messages"));
        assertEquals(0, Dialogs.rows(result, "inserted", "hrpi_empproexp").size());
    }

    @Test
    void aPractisingQualificationMustBeRegisteredBeforeItsAppointmentEnds() throws Exception {
        // Equal registration and end dates are refused, because registration must come strictly
        // before the end.
        JSONObject result = Dialogs.open("draw.dialogform.PerPractQualCardEditPlugin", "hspm_perpractqual_dg", "hrpi_perpractqual",
                "qualification:text:资格,registratedate:date:注册日期,enddate:date:终止日期", "ADDNEW", "\"cus_status\": \"cus_addnew\", \"person\": 1001", "",
                dates("registratedate", "enddate", "2021-05-01", "2021-05-01"));

        assertEquals("[{\"tip\":\"聘任或注册日期应早于聘任终止日期。\"}]", result.getString("messages"));
        assertEquals(0, Dialogs.rows(result, "inserted", "hrpi_perpractqual").size());
    }

    @Test
    void anOccupationalQualificationWithoutFixedTermExpiresNeverAndKeepsTheDateRule() throws Exception {
        String fields = "isnofixedterm:boolean:无固定期限,expirationdate:date:有效期至,registratedate:date:注册日期,enddate:date:终止日期";
        String add = "\"cus_status\": \"cus_addnew\", \"person\": 1001";
        // With isnofixedterm set, the expiration date is stored as 9999-12-31 and its field is
        // disabled.
        JSONObject saved = Dialogs.open("draw.dialogform.PerOcpQualCardEditPlugin", "hspm_perocpqual_dg", "hrpi_perocpqual", fields, "ADDNEW", add, "",
                "{\"set\": \"isnofixedterm\", \"value\": true}, " + dates("registratedate", "enddate", "2021-05-01", "2022-05-01"));
        assertEquals("9999-12-31 00:00:00", Dialogs.rows(saved, "inserted", "hrpi_perocpqual").getJSONObject(0).get("expirationdate"));
        assertEquals(false, saved.getJSONObject("view").getJSONObject("expirationdate").get("enable"));

        // A registration after the end is refused with the same tip as for a practising
        // qualification.
        JSONObject refused = Dialogs.open("draw.dialogform.PerOcpQualCardEditPlugin", "hspm_perocpqual_dg", "hrpi_perocpqual", fields, "ADDNEW", add, "",
                dates("registratedate", "enddate", "2022-05-01", "2021-05-01"));
        assertEquals("[{\"tip\":\"聘任或注册日期应早于聘任终止日期。\"}]", refused.getString("messages"));
        assertEquals(0, Dialogs.rows(refused, "inserted", "hrpi_perocpqual").size());
    }
}
