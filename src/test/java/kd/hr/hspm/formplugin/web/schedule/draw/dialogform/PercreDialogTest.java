/*
 * Tests the personal-certificate dialog in ADDNEW for one person, plus the ID-number check behind
 * it. add sets the certificate type and number, splices in the extra actions from more, and always
 * ends with do_save. refused checks a rejected save. The OCR case uses Dialogs.build so it can add
 * a system parameter before running.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.dialogform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.hr.hspm.formplugin.common.IDCardUtils;

/** The personal-certificate dialog: ID number, one resident ID card, unique numbers, the main certificate, OCR behind the licence. */
class PercreDialogTest {
    /**
     * faceimage is a picture field and attachmentpanelap_std an attachment panel. No field carries
     * flags, so all are editable and none is required.
     */
    static final String FIELDS = "credentialstype:basedata:证件类型::hbss_credentialstype,ismajor:boolean:主证件,number:text:证件号码,"
            + "percardname:text:证件姓名,birthday:date:出生日期,faceimage:picture:证件正面,attachmentpanelap_std:attachment:附件";

    /**
     * more sits between the number and the save, so it is either empty or starts with a comma.
     */
    static JSONObject add(long person, long type, String number, String more) throws Exception {
        return Dialogs.open("draw.dialogform.PercreDrawPlugin", "hspm_percre_dg", "hrpi_percre", FIELDS, "ADDNEW",
                "\"cus_status\": \"cus_addnew\", \"person\": " + person, "", "{\"set\": \"credentialstype\", \"value\": " + type + "}, {\"set\": \"number\", \"value\": \""
                        + number + "\"}" + more + ", {\"operate\": \"do_save\"}");
    }

    /**
     * A refusal shows its text as the last error message, marks do_save as cancelled, and leaves
     * the store empty. Earlier messages are not checked.
     */
    static void refused(JSONObject result, String message) {
        assertEquals(message, result.getJSONArray("messages").getJSONObject(result.getJSONArray("messages").size() - 1).get("error"));
        assertEquals("[{\"operate\":\"do_save\",\"cancelled\":true}]", result.getString("operations"));
        assertEquals("{\"inserted\":{},\"updated\":{},\"deleted\":{}}", result.getString("store"));
    }

    @Test
    void aNewMainCertificateTakesOverTheMainFlagAndTheIdCardGivesTheBirthday() throws Exception {
        // Setting ismajor on person 1001's new certificate moves the main flag. The inserted row
        // has it, certificate 5001 is updated to false, and the dialog closes.
        JSONObject result = add(1001, 1020, "E9999", ", {\"set\": \"ismajor\", \"value\": true}");

        JSONObject added = Dialogs.rows(result, "inserted", "hrpi_percre").getJSONObject(0);
        assertEquals("1001 1020 E9999 true", added.get("person") + " " + added.get("credentialstype") + " " + added.get("number") + " " + added.get("ismajor"));
        JSONObject demoted = Dialogs.rows(result, "updated", "hrpi_percre").getJSONObject(0);
        assertEquals("5001 false", demoted.get("id") + " " + demoted.get("ismajor"));
        assertTrue(result.getBooleanValue("closed"));

        // An extra folk field and rows merged into the seed give person 1003 a current
        // hrpi_pernontsprop row with folk 21. No save runs; only the values filled on setting the
        // number are read.
        JSONObject idCard = Dialogs.open("draw.dialogform.PercreDrawPlugin", "hspm_percre_dg", "hrpi_percre", FIELDS + ",folk:basedata:民族::hbss_flok", "ADDNEW",
                "\"cus_status\": \"cus_addnew\", \"person\": 1003", "\"hbss_flok\": [{\"id\": 21}], \"hrpi_pernontsprop\": [{\"id\": 3203, \"person\": 1003,"
                + " \"folk\": 21, \"iscurrentversion\": true, \"datastatus\": \"1\"}]", "{\"set\": \"credentialstype\", \"value\": 1010}, {\"set\": \"number\", \"value\": \"110105194912310038\"}");
        // The birthday comes from the date digits inside the 18-character number, so 19491231
        // gives 1949-12-31.
        assertEquals("1949-12-31 00:00:00", idCard.getJSONObject("model").get("birthday"));
        // the person's folk comes with the person
        assertEquals(21, idCard.getJSONObject("model").get("folk"));
    }

    @Test
    void aBadIdNumberASecondIdCardAndANumberInUseAreRefused() throws Exception {
        // Each save is expected to be refused. 123 fails the format check. Person 1001 gets a
        // second certificate of type 1010, which the message names as the resident ID card. E1234
        // is reported as used by another person.
        refused(add(1003, 1010, "123", ""), "“证件号码”格式不正确，请修改。");
        refused(add(1001, 1010, "110105194912310038", ""), "证件类型为“中国居民身份证”的证件信息已存在，请勿重复添加。");
        refused(add(1003, 1020, "E1234", ""), "证件号码“E1234”已被其他人员使用，请修改。");
    }

    @Test
    void withOcrOnTheLicenceIsStillRefusedSoThePanelIsHiddenAndNothingIsRead() throws Exception {
        // Built rather than opened, so that hspm_openocr can be set to true on the run.
        JSONObject run = Dialogs.build("draw.dialogform.PercreDrawPlugin", "hspm_percre_dg", "hrpi_percre", FIELDS, "ADDNEW",
                "\"cus_status\": \"cus_addnew\", \"person\": 1003", "", "{\"set\": \"credentialstype\", \"value\": 1010}, "
                        + "{\"set\": \"number\", \"value\": \"110105194912310038\"}, {\"set\": \"faceimage\", \"value\": \"face.png\"}, "
                        + "{\"operate\": \"do_save\"}");
        run.put("parameters", java.util.Map.of("hspm_openocr", "true"));
        JSONObject result = host.Runs.run(run.toJSONString());

        // Even with the parameter on, panel flexpanelap2 is hidden and no message appears. The
        // saved row keeps the face image while percardname stays empty, which shows as the
        // trailing space.
        assertEquals(false, result.getJSONObject("view").getJSONObject("flexpanelap2").get("visible"));
        assertEquals("[]", result.getString("messages"));
        JSONObject added = Dialogs.rows(result, "inserted", "hrpi_percre").getJSONObject(0);
        assertEquals("face.png ", added.get("faceimage") + " " + added.get("percardname"));
    }

    @Test
    void anIdNumberNeedsSeventeenDigitsAndItsCheckCode() {
        // The last character is the check code. X is accepted in either case, a wrong final digit
        // is refused, X elsewhere is refused, and 17 characters are too few.
        assertTrue(IDCardUtils.verify18("11010519491231002X"));
        assertTrue(IDCardUtils.verify18("11010519491231002x"));
        assertFalse(IDCardUtils.verify18("110105194912310021"));
        assertFalse(IDCardUtils.verify18("1101051949123100X2"));
        assertFalse(IDCardUtils.verify18("11010519491231002"));
    }
}
