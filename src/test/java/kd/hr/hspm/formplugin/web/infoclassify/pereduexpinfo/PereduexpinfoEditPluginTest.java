/*
 * Runs the education-experience plugin on a stored example run file, overriding its data or
 * actions per test. It checks how certificate cards become hrpi_pereduexpcert rows and
 * attachments. Each card is keyed by its certificate type id, so advconap_1010 and deletecert_1010
 * name the card of type 1010, and the page cache records which cards are shown. Saving inserts one
 * certificate for each remaining card, linked to the saved education row, and binds each card's
 * uploads to that certificate's id.
 */
package kd.hr.hspm.formplugin.web.infoclassify.pereduexpinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** Education experience with certificate cards, run through the host runner on examples/pereduexp-data.json. */
class PereduexpinfoEditPluginTest {
    static final Path EXAMPLE = Path.of("examples/pereduexp-certs.json");

    static JSONObject run(String overrides) throws Exception {
        return Runs.run(EXAMPLE, overrides);
    }

    static JSONArray rows(JSONObject result, String change, String entity) {
        // The array is null when the run changed no rows of that entity; returning an empty
        // JSONArray lets callers count zero.
        JSONArray rows = result.getJSONObject("store").getJSONObject(change).getJSONArray(entity);
        return rows == null ? new JSONArray() : rows;
    }

    @Test
    void twoCardsOneDeletedSaveKeepsOneCertificateWithItsAttachment() throws Exception {
        // As stored, the example draws two cards and deletes one before saving, so only the 1010
        // certificate and its one file are inserted.
        JSONObject result = run("{}");

        JSONArray certs = rows(result, "inserted", "hrpi_pereduexpcert");
        assertEquals(1, certs.size());
        Map<String, Object> cert = certs.getJSONObject(0);
        assertEquals(1010, cert.get("certtype"));
        assertEquals("BY-001 1001", cert.get("number") + " " + cert.get("person"));
        // The certificate's pereduexp is the saved education id returned to the caller. The file's
        // pkid is the certificate id as a string, not the education id.
        assertEquals(result.get("returnData"), cert.get("pereduexp"));
        JSONArray files = rows(result, "inserted", "bos_attachment");
        assertEquals(1, files.size());
        assertEquals("u-by", files.getJSONObject(0).get("uid"));
        assertEquals(String.valueOf(cert.get("id")), files.getJSONObject(0).get("pkid"));
        // The example's person has no earlier education, so ishighestdegree defaults to "1".
        assertEquals("1", result.getJSONObject("model").get("ishighestdegree"));
        assertTrue(result.getBooleanValue("closed"));
    }

    @Test
    void pickingACardAlreadyShownWarnsAndDrawsNoSecond() throws Exception {
        // The picker is opened twice, and the second pick returns 1010 again plus 1020. 1010 gets
        // no second card and a tip names it, while 1020 is added.
        JSONObject result = run("{\"actions\": [{\"itemClick\": \"btnaddcert\"}, {\"closeForm\": true, \"returnData\": [1010]},"
                + " {\"itemClick\": \"btnaddcert\"}, {\"closeForm\": true, \"returnData\": [1010, 1020]}]}");

        assertEquals("[{\"tip\":\"教育证件类型“毕业证书”已存在，请勿重复添加。\"}]", result.getString("messages"));
        // The cache maps each shown card key to "1", with one entry per type even though 1010 was
        // picked twice.
        assertEquals("{\"advconap_1010\":\"1\",\"advconap_1020\":\"1\"}", result.getJSONObject("pageCache").getString("advconap_"));
        // forms lists the picker that was opened on hbss_educerttype.
        JSONObject picker = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("hbss_educerttype", picker.get("billFormId"));
    }

    @Test
    void highestDegreeDefaultsOnlyForAPersonWithoutEarlierEducation() throws Exception {
        // Person 1002 already has the current education row 7001, and 1001 has none; %d is the
        // person set.
        String earlier = "{\"data\": {\"hrpi_person\": [{\"id\": 1001}, {\"id\": 1002}], \"hrpi_pereduexp\": [{\"id\": 7001, \"person\": 1002,"
                + " \"iscurrentversion\": true}]}, \"actions\": [{\"set\": \"person\", \"value\": %d}]}";

        // Only 1001 gets the "1" default; for 1002 the field stays empty.
        assertEquals("1", run(String.format(earlier, 1001)).getJSONObject("model").get("ishighestdegree"));
        assertEquals(null, run(String.format(earlier, 1002)).getJSONObject("model").get("ishighestdegree"));
    }

    @Test
    void onlyTheOtherSchoolUnlocksTheSchoolRecord() throws Exception {
        // schoolrecord is typed first and the school is picked afterwards, so the school choice
        // decides whether the typed text survives.
        String school = "{\"actions\": [{\"set\": \"schoolrecord\", \"value\": \"夜校\"}, {\"set\": \"graduateschool\", \"value\": %d}]}";

        // School 1010 unlocks the record and keeps its text, while school 2001 locks the record
        // and clears it.
        JSONObject other = run(String.format(school, 1010));
        assertEquals(true, other.getJSONObject("view").getJSONObject("schoolrecord").get("enable"));
        assertEquals("夜校", other.getJSONObject("model").get("schoolrecord"));
        JSONObject known = run(String.format(school, 2001));
        assertEquals(false, known.getJSONObject("view").getJSONObject("schoolrecord").get("enable"));
        assertEquals(null, known.getJSONObject("model").get("schoolrecord"));
    }

    @Test
    void editingRemovesTheCertificatesOfDeletedCards() throws Exception {
        // Education 7001 is opened in EDIT with two certificates, 8001 of type 1010 and 8002 of
        // type 1020, each with one attachment bound by pkid. Clicking deletecert_1010 removes the
        // 1010 card before the update.
        JSONObject result = run("{\"data\": {\"hrpi_person\": [{\"id\": 1001}], \"hbss_educerttype\": [{\"id\": 1010, \"name\": \"毕业证书\"},"
                + " {\"id\": 1020, \"name\": \"学位证书\"}], \"hrpi_pereduexp\": [{\"id\": 7001, \"person\": 1001, \"iscurrentversion\": true}],"
                + " \"hrpi_pereduexpcert\": [{\"id\": 8001, \"pereduexp\": 7001, \"certtype\": 1010, \"number\": \"BY-9\"},"
                + " {\"id\": 8002, \"pereduexp\": 7001, \"certtype\": 1020, \"number\": \"XW-9\"}],"
                + " \"bos_attachment\": [{\"id\": 9001, \"formid\": \"hrpi_pereduexpcert\", \"pkid\": \"8001\", \"attachkey\": \"attachmentpanelap_std\","
                + " \"uid\": \"u-old\", \"name\": \"old.pdf\", \"url\": \"/files/old.pdf\"}, {\"id\": 9002, \"formid\": \"hrpi_pereduexpcert\","
                + " \"pkid\": \"8002\", \"attachkey\": \"attachmentpanelap_std\", \"uid\": \"u-kept\", \"name\": \"kept.pdf\", \"url\": \"/files/kept.pdf\"}]},"
                + " \"status\": \"EDIT\", \"pk\": 7001, \"actions\": [{\"click\": \"deletecert_1010\"}, {\"operate\": \"update\"}]}");

        // Only the 1010 certificate and its file 9001 are deleted, and 8002 keeps its file.
        assertEquals(List.of(8001), rows(result, "deleted", "hrpi_pereduexpcert").stream().map(row -> ((Map<?, ?>) row).get("id")).toList());
        assertEquals(List.of(9001), rows(result, "deleted", "bos_attachment").stream().map(row -> ((Map<?, ?>) row).get("id")).toList());
        // the kept card's file is bound already: not stored again
        assertEquals(0, rows(result, "inserted", "bos_attachment").size());
    }
}
