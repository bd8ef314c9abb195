/*
 * Runs the mobile education form script through the host runner and checks three cases: a new
 * record with a certificate, an edit of a certificate number, and the admission-before-graduation
 * check. A new highest education clears the highest-degree flag on record 3001, and each
 * certificate row points to its education row by id. Whether the form closes after a save depends
 * on its parent. Opened alone it closes; under hspm_moberhome it stays open and redraws the saved
 * record read-only.
 */
package kd.hr.hspm.formplugin.web.mobile.absbase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** The mobile education form hspm_pereduexp_mdg, run through the host runner on examples/eduexp-mobform.json. */
class EduExpMobFormTest {
    static final Path RUN = Path.of("examples/eduexp-mobform.json");

    @Test
    void aNewHighestEducationIsSavedWithItsCertificateAndTheOldOneIsNoLongerHighest() throws Exception {
        // The base script fills in a mathematics record with one certificate and saves.
        JSONObject result = Runs.run(RUN, "{}");

        JSONObject inserted = result.getJSONObject("store").getJSONObject("inserted");
        JSONObject education = inserted.getJSONArray("hrpi_pereduexp").getJSONObject(0);
        JSONObject cert = inserted.getJSONArray("hrpi_pereduexpcert").getJSONObject(0);
        // Only the date part of admissiondate is compared, since the stored value may carry a
        // time.
        assertEquals("数学 2010-09-01", education.get("major") + " " + education.getString("admissiondate").substring(0, 10));
        // The certificate's pereduexp must equal the new education row's generated id. Its type is
        // 61 and its initstatus is 2.
        assertEquals(education.get("id") + " 61 X-100 2", cert.get("pereduexp") + " " + cert.get("certtype") + " " + cert.get("number") + " " + cert.get("initstatus"));
        // Finds the previous record 3001 among the updated rows, failing if it was not updated.
        JSONObject old = result.getJSONObject("store").getJSONObject("updated").getJSONArray("hrpi_pereduexp").stream()
                .map(JSONObject.class::cast).filter(row -> row.getLongValue("id") == 3001L).findFirst().orElseThrow();
        // The flag is stored as the string 0.
        assertEquals("0", old.get("ishighestdegree"));
        assertEquals(true, result.get("closed"));

        // under the home page the form stays and shows the saved record
        JSONObject home = Runs.run(RUN, "{\"parent\": {\"form\": \"hspm_moberhome\"}}");
        JSONObject view = home.getJSONObject("view");
        // Under the home page, the save message is the second message.
        assertEquals("保存成功", home.getJSONArray("messages").getJSONObject(1).get("message"));
        assertEquals("VIEW 数学 X-100", home.get("status") + " " + view.getJSONObject("major").get("text") + " " + view.getJSONObject("number-61").get("text"));
    }

    @Test
    void anEditSavedUnderTheHomePageShowsTheNewCertificateNumber() throws Exception {
        // OrderedField keeps the script's key order when it is written back out to text.
        JSONObject run = JSONObject.parseObject(java.nio.file.Files.readString(RUN), com.alibaba.fastjson.parser.Feature.OrderedField);
        // The seeded certificate gets initstatus 2, the same value a new certificate is saved with
        // above.
        run.getJSONObject("data").getJSONArray("hrpi_pereduexpcert").getJSONObject(0).put("initstatus", "2");
        run.put("parent", JSONObject.parseObject("{\"form\": \"hspm_moberhome\"}"));
        // cus_view with pkid 3001 opens record 3001 for viewing instead of a blank form.
        run.getJSONObject("customParams").putAll(JSONObject.parseObject("{\"cus_status\": \"cus_view\", \"pkid\": \"3001\"}"));
        // The control key number-61 is the number field of the certificate of type 61.
        run.put("actions", com.alibaba.fastjson.JSON.parseArray("[{\"click\": \"btn_edit\"}, {\"set\": \"number-61\", \"value\": \"D-002\"}, {\"click\": \"btn_save\"}]"));
        JSONObject result = Runs.run(run.toJSONString());

        assertEquals("D-002", result.getJSONObject("store").getJSONObject("updated").getJSONArray("hrpi_pereduexpcert").getJSONObject(0).get("number"));
        // the form shows the saved record again, read-only
        assertEquals("D-002", result.getJSONObject("view").getJSONObject("number-61").get("text"));
    }

    @Test
    void admissionAfterGraduationIsRefusedAndNothingSaved() throws Exception {
        // Admission is set two months after graduation.
        JSONObject result = Runs.run(RUN, "{\"actions\": [{\"set\": \"major\", \"value\": \"数学\"}, {\"set\": \"admissiondate\", \"value\": \"2014-09-01\"},"
                + " {\"set\": \"gradutiondate\", \"value\": \"2014-07-01\"}, {\"click\": \"btn_save\"}]}");

        assertEquals("入学日期应早于毕业日期。", result.getJSONArray("messages").getJSONObject(0).get("error"));
        // Two messages in all, the first being the refusal.
        assertEquals(2, result.getJSONArray("messages").size());
        // Nothing is inserted when the dates are refused.
        assertTrue(result.getJSONObject("store").getJSONObject("inserted").isEmpty());
    }
}
