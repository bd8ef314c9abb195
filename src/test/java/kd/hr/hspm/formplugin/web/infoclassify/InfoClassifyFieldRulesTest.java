/*
 * Drives three edit plugins through Runs.run with inline JSON run files and checks the model,
 * view, messages, operations, f7 and import sections of each result. A run file holds seed rows
 * per entity, the form id, the plugin class and an ordered list of actions. The assertions depend
 * on that order, because each later set is checked against the state the earlier ones left. The
 * helpers qualification and languageForm build the run file for one plugin, so each test supplies
 * only the flag, the date or the actions.
 */
package kd.hr.hspm.formplugin.web.infoclassify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** Contact uniqueness, the long-term flag of a qualification, language and certificate. */
class InfoClassifyFieldRulesTest {
    @Test
    void contactHeldByAnotherPersonShowsAnErrorAndKeepsTheValue() throws Exception {
        // Person 1002 owns contact 8001 as the current version and 8002 only as a non-current one.
        // The actions first give 1002 the phone of its own row, which raises no error. They then
        // switch to person 1001 and enter 8002's number, which is accepted because that row is not
        // current. Last they enter 8001's phone and email, and each of those should raise one
        // error.
        JSONObject result = Runs.run("{\"data\": {\"hrpi_person\": [{\"id\": 1001}, {\"id\": 1002}],"
                + "\"hrpi_percontact\": [{\"id\": 8001, \"person\": 1002, \"phone\": \"13800000000\", \"peremail\": \"li@example.com\", \"iscurrentversion\": true, \"datastatus\": \"1\"},"
                + "{\"id\": 8002, \"person\": 1002, \"phone\": \"13500000000\", \"iscurrentversion\": false, \"datastatus\": \"1\"}]},"
                + "\"form\": \"hrpi_percontact\", \"plugins\": [\"kd.hr.hspm.formplugin.web.infoclassify.percontact.PercontactEditPlugin\"],"
                + "\"actions\": [{\"set\": \"person\", \"value\": 1002}, {\"set\": \"phone\", \"value\": \"13800000000\"},"
                + "{\"set\": \"person\", \"value\": 1001}, {\"set\": \"phone\", \"value\": \"13500000000\"}, {\"set\": \"phone\", \"value\": \"13800000000\"}, {\"set\": \"peremail\", \"value\": \"li@example.com\"}]}");

        // The test expects exactly two errors, phone first and then email, and the phone stays in
        // the model as entered instead of being cleared.
        assertEquals("[{\"error\":\"手机号码“13800000000”已被其他人员使用，请修改。\"},{\"error\":\"个人邮箱“li@example.com”已被其他人员使用，请修改。\"}]",
                result.getString("messages"));
        assertEquals("13800000000", result.getJSONObject("model").get("phone"));
    }

    /**
     * Opens the existing qualification 8101 in EDIT status. The flag is spliced in as raw JSON
     * (true or false, unquoted) and the date is quoted. An empty actions string gives an empty
     * array, so only bind-time behaviour runs.
     */
    static JSONObject qualification(String flag, String date, String actions) throws Exception {
        return Runs.run("{\"data\": {\"hrpi_perocpqual\": [{\"id\": 8101, \"isnofixedterm\": " + flag + ", \"expirationdate\": \"" + date + "\"}]},"
                + "\"form\": \"hrpi_perocpqual\", \"status\": \"EDIT\", \"pk\": 8101,"
                + "\"plugins\": [\"kd.hr.hspm.formplugin.web.infoclassify.perocpqual.PerocpqualEditPlugin\"], \"actions\": [" + actions + "]}");
    }

    @Test
    void longTermFlagKeepsTheExpirationDateInStep() throws Exception {
        // With the flag on at bind, the stored 2030 date is replaced by 9999-12-31, the field is
        // disabled and no operation is recorded.
        JSONObject bound = qualification("true", "2030-01-01", "");
        assertEquals("9999-12-31 00:00:00", bound.getJSONObject("model").get("expirationdate"));
        assertEquals(false, bound.getJSONObject("view").getJSONObject("expirationdate").get("enable"));
        assertTrue(bound.getJSONArray("operations").isEmpty());

        // Clearing the flag empties the date and enables the field again, so the 9999-12-31 value
        // does not stay behind.
        JSONObject off = qualification("true", "9999-12-31", "{\"set\": \"isnofixedterm\", \"value\": false}");
        assertEquals(null, off.getJSONObject("model").get("expirationdate"));
        assertEquals(true, off.getJSONObject("view").getJSONObject("expirationdate").get("enable"));

        // With the flag off, the stored date is kept; the model reports dates with a midnight time
        // part.
        JSONObject openAtBind = qualification("false", "2030-01-01", "");
        assertEquals("2030-01-01 00:00:00", openAtBind.getJSONObject("model").get("expirationdate"));
    }

    /**
     * Two language types and three certificates: 11 and 13 belong to type 1, and 12 belongs to
     * type 2. The certificate tests below depend on this split.
     */
    static final String LANGUAGES = "\"hbss_languagetype\": [{\"id\": 1, \"name\": \"英语\"}, {\"id\": 2, \"name\": \"日语\"}],"
            + "\"hbss_languagecert\": [{\"id\": 11, \"languagetype\": 1}, {\"id\": 12, \"languagetype\": 2}, {\"id\": 13, \"languagetype\": 1}]";

    /**
     * Opens a new languageskills form with no status or pk, seeded only with LANGUAGES.
     */
    static JSONObject languageForm(String actions) throws Exception {
        return Runs.run("{\"data\": {" + LANGUAGES + "}, \"form\": \"hrpi_languageskills\","
                + "\"plugins\": [\"kd.hr.hspm.formplugin.web.infoclassify.languageskills.LanguageskillsEditPlugin\"], \"actions\": [" + actions + "]}");
    }

    @Test
    void languageAndCertificateStayConsistent() throws Exception {
        // Picks language 1 and then a certificate of that language, and both are kept. Opening the
        // certificate F7 afterwards lists only 11 and 13, the certificates of language 1.
        JSONObject picked = languageForm("{\"set\": \"language\", \"value\": 1}, {\"set\": \"languagecert\", \"value\": 11}, {\"f7\": \"languagecert\"}");
        assertEquals(1, picked.getJSONObject("model").getIntValue("language"));
        assertEquals(11, picked.getJSONObject("model").getIntValue("languagecert"));
        assertEquals("[11,13]", picked.getJSONObject("f7").getString("rows"));

        // The certificate is set first and then a language of another type (2), which clears the
        // certificate because 11 belongs to type 1.
        JSONObject other = languageForm("{\"set\": \"languagecert\", \"value\": 11}, {\"set\": \"language\", \"value\": 2}");
        assertEquals(null, other.getJSONObject("model").get("languagecert"));
    }

    @Test
    void importNarrowsCertificatesToTheRowsLanguage() throws Exception {
        // The import row names its language by name, and that name maps to type 1 in LANGUAGES.
        // The candidate certificates [11, 12, 13] therefore narrow to [11, 13].
        JSONObject result = languageForm("{\"import\": {\"hbss_languagecert\": [11, 12, 13]}, \"row\": {\"language\": {\"name\": \"英语\"}}}");

        assertEquals("{\"hbss_languagecert\":[11,13]}", result.getString("import"));

        // a row with a certificate but no language keeps the certificate's match
        JSONObject noLanguage = languageForm("{\"import\": {\"hbss_languagecert\": [12]}, \"row\": {\"languagecert\": {\"number\": \"JLPT\"}}}");
        assertEquals("{\"hbss_languagecert\":[12]}", noLanguage.getString("import"));
    }
}
