/*
 * Runs the emergency-contact and tutor dialogs through Dialogs.open and checks the stored rows,
 * model, view and parent. contact fixes the contact field spec and lets each case choose status,
 * custom params and actions. tutor always opens in ADDNEW for employee 3000000001 with tutor 1003
 * passed in. The cases cover an edit, an unchanged save, an addition, a length limit, a picker
 * filter and a refused tutor.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.dialogform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** The emergency-contact and tutor dialogs of the employee file, run through the host runner. */
class PersonDialogsTest {
    /**
     * emrgname has flag r, so it is built as required. The attachment panel is listed like a
     * field, and its loaded files are read back from the view.
     */
    static final String CONTACT = "emrgname:text:姓名:r,emrgphone:text:联系电话,attachmentpanelap_std:attachment:附件";

    static JSONObject contact(String status, String custom, String actions) throws Exception {
        return Dialogs.open("draw.dialogform.EmrgContactEditPlugin", "hspm_emrgcontact_dg", "hrpi_emrgcontact", CONTACT, status, custom, "", actions);
    }

    @Test
    void anEditedContactIsLoadedWithItsAttachmentsAndSavedInPlace() throws Exception {
        // pkid 2001 picks the existing contact, and only the phone is changed before saving.
        JSONObject result = contact("EDIT", "\"pkid\": \"2001\", \"cus_status\": \"cus_edit\", \"person\": 1001",
                "{\"set\": \"emrgphone\", \"value\": \"13900000009\"}, {\"click\": \"btnsave\"}");

        // The name and the attachment come from the loaded record, not from any action.
        assertEquals("张三", result.getJSONObject("model").get("emrgname"));
        assertEquals("证明.pdf", result.getJSONObject("view").getJSONObject("attachmentpanelap_std").getJSONArray("v").getJSONObject(0).get("name"));
        JSONObject row = Dialogs.rows(result, "updated", "hrpi_emrgcontact").getJSONObject(0);
        // The update keeps id 2001 and the person 1001 passed in. No row is inserted, the dialog
        // closes, and the parent is flagged as refreshed.
        assertEquals("2001 13900000009 1001", row.get("id") + " " + row.get("emrgphone") + " " + row.get("person"));
        assertEquals(0, Dialogs.rows(result, "inserted", "hrpi_emrgcontact").size());
        assertTrue(result.getBooleanValue("closed"));
        assertTrue(result.getJSONObject("parent").getBooleanValue("refreshed"));
    }

    @Test
    void anUnchangedContactClosesWithoutWritingAndANewOneIsAddedForThePerson() throws Exception {
        // With no field changed, save only closes the dialog and the store stays empty. This case
        // passes no person.
        JSONObject unchanged = contact("EDIT", "\"pkid\": \"2001\", \"cus_status\": \"cus_edit\"", "{\"click\": \"btnsave\"}");
        assertTrue(unchanged.getBooleanValue("closed"));
        assertEquals("{\"inserted\":{},\"updated\":{},\"deleted\":{}}", unchanged.getString("store"));

        JSONObject added = contact("ADDNEW", "\"cus_status\": \"cus_addnew\", \"person\": 1001",
                "{\"set\": \"emrgname\", \"value\": \"赵六\"}, {\"click\": \"btnsave\"}");
        JSONObject row = Dialogs.rows(added, "inserted", "hrpi_emrgcontact").getJSONObject(0);
        // A new contact is expected as the current version with datastatus 1, and its boid equals
        // its own id.
        assertEquals("赵六 1001 true 1", row.get("emrgname") + " " + row.get("person") + " " + row.get("iscurrentversion") + " " + row.get("datastatus"));
        assertEquals(row.get("id"), row.get("boid"));
    }

    @Test
    void aTextLongerThanItsMaximumStopsTheSave() throws Exception {
        // The spec leaves refkey empty and sets max to 6. The seven-character name is refused with
        // the range error, and nothing is inserted.
        JSONObject result = Dialogs.open("draw.dialogform.EmrgContactEditPlugin", "hspm_emrgcontact_dg", "hrpi_emrgcontact", "emrgname:text:姓名:r::6",
                "ADDNEW", "\"cus_status\": \"cus_addnew\", \"person\": 1001", "",
                "{\"set\": \"emrgname\", \"value\": \"欧阳娜娜娜娜娜\"}, {\"click\": \"btnsave\"}");

        assertEquals("[{\"error\":\"“姓名”超出允许的范围，请修改。\"}]", result.getString("messages"));
        assertEquals(0, Dialogs.rows(result, "inserted", "hrpi_emrgcontact").size());
    }

    static JSONObject tutor(String actions) throws Exception {
        // tutor is a required person field referencing hrpi_person. The three post texts carry
        // flag l, and the test expects the plugin to fill them.
        return Dialogs.open("draw.dialogform.EmpTutorEditPlugin", "hspm_emptutor_dg", "hrpi_emptutor",
                "tutor:person:导师:r:hrpi_person,companytext:text:任职公司:l,adminorgtext:text:部门:l,positiontext:text:岗位:l", "ADDNEW",
                "\"cus_status\": \"cus_addnew\", \"employee\": 3000000001, \"tutors\": [1003]", "", actions);
    }

    @Test
    void theTutorPickerLeavesOutTutorsPassedInAndATutorFillsHisPostTexts() throws Exception {
        // The picker filters out the tutors passed in, here 1003, which leaves rows 1001 and 1002.
        // Choosing 1002 fills the company, department and post texts before the insert.
        JSONObject result = tutor("{\"f7\": \"tutor\"}, {\"set\": \"tutor\", \"value\": 1002}, {\"click\": \"btnsave\"}");

        assertEquals("[\"id not in [1003]\"]", result.getJSONObject("f7").getString("filters"));
        assertEquals("[1001,1002]", result.getJSONObject("f7").getString("rows"));
        JSONObject model = result.getJSONObject("model");
        assertEquals("总部 研发部 架构师", model.get("companytext") + " " + model.get("adminorgtext") + " " + model.get("positiontext"));
        JSONObject row = Dialogs.rows(result, "inserted", "hrpi_emptutor").getJSONObject(0);
        assertEquals("1002 3000000001", row.get("tutor") + " " + row.get("employee"));
    }

    @Test
    void aTutorWhoHasLeftIsRefused() throws Exception {
        // Tutor 1003 is set directly, past the picker's filter, and the save is refused because
        // that tutor has left.
        JSONObject result = tutor("{\"set\": \"tutor\", \"value\": 1003}, {\"click\": \"btnsave\"}");

        assertEquals("[{\"error\":\"导师已离职，请修改导师信息。\"}]", result.getString("messages"));
        assertEquals(0, Dialogs.rows(result, "inserted", "hrpi_emptutor").size());
    }
}
