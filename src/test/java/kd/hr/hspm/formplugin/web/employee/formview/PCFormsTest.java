/*
 * Drives the PC drawn forms of the employee file through Runs.run, each test starting from an
 * example JSON run and overriding it with a JSON string (status, customParams, data and scripted
 * actions such as set, click, f7, itemClick and closeForm). The result is read back as one JSON
 * object: store holds the inserted, updated and deleted rows per entity, view holds control
 * states, messages holds tips and errors in the order they were raised, and closed tells whether
 * the form closed after saving. The form helper builds a one-group field config so that plugins
 * without their own example run on the basic info example. Several columns are joined into one
 * string so a single assertion checks them together.
 */
package kd.hr.hspm.formplugin.web.employee.formview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** The PC drawn forms of the employee file, run through the host runner on the examples. */
class PCFormsTest {

    /**
     * Picks one change bucket ("inserted", "updated" or "deleted") from the result's store; each
     * bucket maps an entity name to an array of rows, and the isEmpty checks below rely on an
     * untouched bucket being an empty object.
     */
    static JSONObject store(JSONObject result, String change) {
        return result.getJSONObject("store").getJSONObject(change);
    }

    @Test
    void basicInfoSavesTheCurrentVersionWithAgeReadOnlyAndAFutureBirthdayIsRefused() throws Exception {
        Path run = Path.of("examples/basicinfo-pcform.json");
        // The empty override leaves the example's own actions in place, so this is the example's
        // normal save.
        JSONObject saved = Runs.run(run, "{}");
        // An enable of false means the age control is read-only on the drawn form.
        assertEquals(false, saved.getJSONObject("view").getJSONObject("hrpi_pernontsprop-age").get("enable"));
        JSONObject version = store(saved, "updated").getJSONArray("hrpi_pernontsprop").getJSONObject(0);
        // The updated row keeps the id of the existing version, so saving rewrites the current
        // version instead of inserting a new one.
        assertEquals("1.8 8001", version.get("height") + " " + version.get("id"));
        assertTrue(saved.getBooleanValue("closed"));

        // A birthday far in the future followed by a save must be refused.
        JSONObject refused = Runs.run(run, "{\"actions\": [{\"set\": \"hrpi_pernontsprop-birthday\", \"value\": \"2999-01-01\"},"
                + " {\"click\": \"btn_save\"}]}");
        // The whole messages array is compared as text, so the tip must be raised exactly twice
        // and nothing else may be added.
        assertEquals("[{\"tip\":\"出生日期应早于当前日期。\"},{\"tip\":\"出生日期应早于当前日期。\"}]", refused.getString("messages"));
        // Nothing is inserted and the form stays open after the refusal.
        assertTrue(store(refused, "inserted").isEmpty());
        assertFalse(refused.getBooleanValue("closed"));
    }

    @Test
    void fertilityTipsANegativeChildrenCountAndSavesTheRecord() throws Exception {
        Path run = Path.of("examples/fertility-pcform.json");
        JSONObject result = Runs.run(run, "{}");
        // A single tip together with the saved count of 3 below shows that a negative count only
        // tips and does not stop the record from being saved.
        assertEquals("[{\"tip\":\"“本次生育胎儿数”应为非负整数。\"}]", result.getString("messages"));
        assertEquals("婚育信息仅用于办理生育相关业务。", result.getJSONObject("view").getJSONObject("tipscontent").get("text"));
        JSONObject version = store(result, "updated").getJSONArray("hrpi_fertilityinfo").getJSONObject(0);
        assertEquals("3 6601", version.get("childrennumber") + " " + version.get("id"));

        // The empty actions array replaces the example's actions, so the form only opens in VIEW
        // status, where the tips panel is hidden.
        JSONObject viewed = Runs.run(run, "{\"status\": \"VIEW\", \"actions\": []}");
        assertEquals(false, viewed.getJSONObject("view").getJSONObject("tips").get("visible"));
    }

    /**
     * Shared by the certificate tests, which either run it as is or read and edit it as JSON
     * first.
     */
    static final Path PERCRE = Path.of("examples/percre-pcform.json");

    @Test
    void aFirstCertificateIsSavedAsTheMajorOne() throws Exception {
        JSONObject result = Runs.run(PERCRE, "{}");
        JSONObject row = store(result, "inserted").getJSONArray("hrpi_percre").getJSONObject(0);
        // The single inserted row must carry ismajor true, because it is the person's first
        // certificate.
        assertEquals("1003 1020 E7777 王五 true", row.get("person") + " " + row.get("credentialstype") + " " + row.get("number") + " "
                + row.get("percardname") + " " + row.get("ismajor"));
        assertTrue(result.getBooleanValue("closed"));
    }

    @Test
    void aNewMajorCertificateTakesTheFlagFromThePersonsMajorOne() throws Exception {
        // The example is edited in memory: person 1001 is a person who already has a major
        // certificate (5001), and the actions replace the example's.
        JSONObject run = JSONObject.parseObject(java.nio.file.Files.readString(PERCRE));
        run.getJSONObject("customParams").put("person", 1001);
        run.put("actions", JSONObject.parseArray("[{\"set\": \"credentialstype\", \"value\": 1020}, {\"set\": \"number\", \"value\": \"E9999\"},"
                + " {\"set\": \"ismajor\", \"value\": true}, {\"click\": \"btn_save\"}]"));
        // The whole edited run is passed as the override, so every key in it replaces the
        // example's.
        JSONObject result = Runs.run(PERCRE, run.toJSONString());
        JSONObject demoted = store(result, "updated").getJSONArray("hrpi_percre").getJSONObject(0);
        // The person's previous major certificate is updated to false so that only one stays
        // major.
        assertEquals("5001 false", demoted.get("id") + " " + demoted.get("ismajor"));
        // Index 1 is read, so the new certificate is expected as the second inserted row.
        JSONObject added = store(result, "inserted").getJSONArray("hrpi_percre").getJSONObject(1);
        assertEquals("E9999 true", added.get("number") + " " + added.get("ismajor"));
    }

    @Test
    void aCertificateRefusesABirthdayOfTodayAndASecondResidentIdCard() throws Exception {
        // The birthday is built from today's date when the test runs, so the check holds on any
        // day; the rule needs a date strictly before today.
        JSONObject today = Runs.run(PERCRE, "{\"actions\": [{\"set\": \"credentialstype\", \"value\": 1020}, {\"set\": \"number\", \"value\": \"E7777\"},"
                + " {\"set\": \"birthday\", \"value\": \"" + java.time.LocalDate.now() + "\"}, {\"click\": \"btn_save\"}]}");
        // Unlike basic info, the certificate form raises these as errors rather than tips.
        assertEquals("[{\"error\":\"出生日期应早于当前日期。\"},{\"error\":\"出生日期应早于当前日期。\"}]", today.getString("messages"));
        // All three buckets are empty, so nothing was written.
        assertEquals("{\"inserted\":{},\"updated\":{},\"deleted\":{}}", today.getString("store"));

        JSONObject run = JSONObject.parseObject(java.nio.file.Files.readString(PERCRE));
        run.getJSONObject("customParams").put("person", 1001);
        // Type 1010 is given to person 1001, who by the expected message already holds a
        // certificate of that type.
        run.put("actions", JSONObject.parseArray("[{\"set\": \"credentialstype\", \"value\": 1010},"
                + " {\"set\": \"number\", \"value\": \"110105194912310038\"}, {\"click\": \"btn_save\"}]"));
        JSONObject second = Runs.run(PERCRE, run.toJSONString());
        // The duplicate error is expected as the second message; the first one is not checked.
        assertEquals("证件类型为“中国居民身份证”的证件信息已存在，请勿重复添加。", second.getJSONArray("messages").getJSONObject(1).get("error"));
        assertEquals("{\"inserted\":{},\"updated\":{},\"deleted\":{}}", second.getString("store"));
        assertFalse(second.getBooleanValue("closed"));
    }

    /** Opens a PC form of the plug-in on examples/mobform-data.json with one group of fields {number, type, displayname[, refkey]} of the entity. */
    static JSONObject form(String form, String plugin, String entity, String status, String fields, String actions) throws Exception {
        // Each field is marked as belonging to the entity, editable, not required and not audited,
        // with across_entity set to "1".
        com.alibaba.fastjson.JSONArray groupFields = com.alibaba.fastjson.JSON.parseArray(fields);
        for (Object field : groupFields) {
            ((JSONObject) field).fluentPut("pnumber", entity).fluentPut("isedit", true).fluentPut("isrequired", false)
                    .fluentPut("isaudit", false).fluentPut("across_entity", "1");
        }
        // The fields go into a single group; the whole config is later sent as a JSON string under
        // customParams.params.
        JSONObject params = new JSONObject().fluentPut("groupname", "信息").fluentPut("targetkey", "1000").fluentPut("groups",
                new com.alibaba.fastjson.JSONArray().fluentAdd(new JSONObject().fluentPut("gname", "信息").fluentPut("fields", groupFields)));
        // The plugin name is prefixed with the formview package; person 1001 and employee 3001
        // become the records the form works on.
        JSONObject overrides = new JSONObject().fluentPut("form", form).fluentPut("status", status)
                .fluentPut("plugins", new Object[]{"kd.hr.hspm.formplugin.web.employee.formview." + plugin})
                .fluentPut("customParams", new JSONObject().fluentPut("person", 1001).fluentPut("employee", 3001).fluentPut("params", params.toJSONString()))
                .fluentPut("actions", com.alibaba.fastjson.JSON.parseArray(actions));
        // Only form, status, plugins, customParams and actions are overridden, so the data still
        // comes from the basic info example.
        return Runs.run(Path.of("examples/basicinfo-pcform.json"), overrides.toJSONString());
    }

    @Test
    void contactRefusesAPhoneHeldByAnotherPersonAndSavesAFreeOne() throws Exception {
        JSONObject result = Runs.run(Path.of("examples/percontact-pcform.json"), "{}");
        // The phone held by another person is refused twice, and the later save with a free phone
        // goes through.
        assertEquals("[{\"error\":\"手机号码已被其他人员使用，请修改。\"},{\"error\":\"手机号码已被其他人员使用，请修改。\"}]", result.getString("messages"));
        JSONObject version = store(result, "updated").getJSONArray("hrpi_percontact").getJSONObject(0);
        assertEquals("13800000009 7001", version.get("phone") + " " + version.get("id"));
        // Exactly one updated row shows that the refused phone never became an extra version.
        assertEquals(1, store(result, "updated").getJSONArray("hrpi_percontact").size());
    }

    @Test
    void serviceLengthAndTrialPeriodSaveTheEmployeesCurrentRecordAndKeepTheOldValuesAsHistory() throws Exception {
        // Setting the adjustment to 2.5 and saving updates the current record 9301 in place.
        JSONObject serlen = form("hspm_perserlen_pdv", "PerserlenDrawPCPlugin", "hrpi_perserlen", "EDIT",
                "[{\"number\": \"hrpi_perserlen-adjustworkage\", \"type\": \"decimal\", \"displayname\": \"工龄调整\"}]",
                "[{\"set\": \"hrpi_perserlen-adjustworkage\", \"value\": 2.5}, {\"click\": \"btn_save\"}]");
        // The old value 1.5 is kept as a newly inserted history row.
        assertEquals(1.5, store(serlen, "inserted").getJSONArray("hrpi_perserlen").getJSONObject(0).getDoubleValue("adjustworkage"));
        JSONObject adjusted = store(serlen, "updated").getJSONArray("hrpi_perserlen").getJSONObject(0);
        assertEquals("2.5 9301", adjusted.get("adjustworkage") + " " + adjusted.get("id"));

        JSONObject trial = form("hspm_trialperiod_pdv", "TrialPeriodDrawPCPlugin", "hrpi_trialperiod", "EDIT",
                "[{\"number\": \"hrpi_trialperiod-enddate\", \"type\": \"date\", \"displayname\": \"试用期结束日期\"}]",
                "[{\"set\": \"hrpi_trialperiod-enddate\", \"value\": \"2020-07-31\"}, {\"click\": \"btn_save\"}]");
        // The inserted history row keeps the previous end date and is marked as not the current
        // version.
        assertEquals("2020-06-30 00:00:00 false", store(trial, "inserted").getJSONArray("hrpi_trialperiod").getJSONObject(0).get("enddate")
                + " " + store(trial, "inserted").getJSONArray("hrpi_trialperiod").getJSONObject(0).get("iscurrentversion"));
        JSONObject ended = store(trial, "updated").getJSONArray("hrpi_trialperiod").getJSONObject(0);
        // The employee 3001 on the updated row comes from customParams.employee set by the form
        // helper.
        assertEquals("2020-07-31 00:00:00 9101 3001", ended.get("enddate") + " " + ended.get("id") + " " + ended.get("employee"));
    }

    @Test
    void languageCertificateWaitsForALanguageAndItsPickerListsThatLanguagesCertificates() throws Exception {
        // Both fields are base data; the certificate's choices depend on the language chosen.
        String fields = "[{\"number\": \"language\", \"type\": \"basedata\", \"displayname\": \"语种\", \"refkey\": \"hbss_languagetype\"},"
                + " {\"number\": \"languagecert\", \"type\": \"basedata\", \"displayname\": \"语言证书\", \"refkey\": \"hbss_languagecert\"}]";
        // In ADDNEW with no actions, the certificate field stays disabled until a language is set.
        assertEquals(false, form("hspm_languageskills_pdg", "LanguageSkillsPCEditPlugin", "hrpi_languageskills", "ADDNEW", fields, "[]")
                .getJSONObject("view").getJSONObject("languagecert").get("enable"));
        // Language 12 is set, the certificate picker is opened and 22 picked, then the language is
        // changed to 11 before saving.
        JSONObject added = form("hspm_languageskills_pdg", "LanguageSkillsPCEditPlugin", "hrpi_languageskills", "ADDNEW", fields,
                "[{\"set\": \"language\", \"value\": 12}, {\"f7\": \"languagecert\"}, {\"set\": \"languagecert\", \"value\": 22},"
                        + " {\"set\": \"language\", \"value\": 11}, {\"click\": \"btn_save\"}]");
        assertEquals(true, added.getJSONObject("view").getJSONObject("languagecert").get("enable"));
        // The picker listed only certificate 22, the one belonging to language 12.
        assertEquals("[22]", added.getJSONObject("f7").getString("rows"));
        JSONObject row = store(added, "inserted").getJSONArray("hrpi_languageskills").getJSONObject(0);
        // Changing the language cleared the certificate that was picked, so it is saved as null;
        // the person comes from customParams.
        assertEquals("11 null 1001", row.get("language") + " " + row.get("languagecert") + " " + row.get("person"));
    }

    /**
     * The education example adds an education and picks a certificate for it when run as is.
     */
    static final Path EDU = Path.of("examples/eduexp-pcform.json");

    @Test
    void educationIsAddedWithAPickedCertificateAndAnEditDeletesTheCertificateRemoved() throws Exception {
        JSONObject added = Runs.run(EDU, "{}");
        JSONObject cert = store(added, "inserted").getJSONArray("hrpi_pereduexpcert").getJSONObject(0);
        JSONObject edu = store(added, "inserted").getJSONArray("hrpi_pereduexp").getJSONObject(0);
        assertEquals("X-100 61 数学", cert.get("number") + " " + cert.get("certtype") + " " + edu.get("major"));
        // Checked alone because the joined string above would also pass if certtype were the text
        // "61" instead of the number.
        assertEquals(61, cert.get("certtype"));
        // The certificate links to its education through pereduexp, which holds the education's
        // id.
        assertEquals(edu.get("id"), cert.get("pereduexp"));
        // the education and its certificate are recorded as changes of the person
        store(added, "inserted").getJSONArray("hpfs_chgrecord").forEach(record -> assertEquals(1001, ((JSONObject) record).get("person")));
        assertTrue(added.getBooleanValue("closed"));

        // The params string is taken from the example so the edit runs keep the same field config.
        String params = JSONObject.parseObject(java.nio.file.Files.readString(EDU)).getJSONObject("customParams").getString("params");
        JSONObject edit = new JSONObject();
        edit.put("status", "EDIT");
        // pkid "3001" selects the existing education of person 1001 to edit.
        edit.put("customParams", JSONObject.parseObject("{\"person\": 1001, \"pkid\": \"3001\"}").fluentPut("params", params));
        // With no actions the model holds one number field per certificate type, here number-61
        // loaded with the stored certificate.
        assertEquals("D-001", Runs.run(EDU, edit.fluentPut("actions", new Object[0]).toJSONString()).getJSONObject("model").get("number-61"));

        // The same edit object is reused; fluentPut replaces its actions, then del_61 removes the
        // type 61 certificate before saving.
        JSONObject edited = Runs.run(EDU, edit.fluentPut("actions", JSONObject.parseArray("[{\"set\": \"major\", \"value\": \"文学\"},"
                + " {\"click\": \"del_61\"}, {\"click\": \"btn_save\"}]")).toJSONString());
        // The removed certificate shows up as a deleted row while the education itself is updated
        // with the new major.
        assertEquals(4000000001L, store(edited, "deleted").getJSONArray("hrpi_pereduexpcert").getJSONObject(0).getLongValue("id"));
        JSONObject version = store(edited, "updated").getJSONArray("hrpi_pereduexp").getJSONObject(0);
        assertEquals("文学 3001", version.get("major") + " " + version.get("id"));
    }

    @Test
    void educationRefusesAnAdmissionAfterGraduationAndACertificateTypeShownTwice() throws Exception {
        JSONObject run = JSONObject.parseObject(java.nio.file.Files.readString(EDU));
        // a person with no education certificate
        run.getJSONObject("customParams").put("person", 1002);
        // The admission comes after graduation, and the certificate dialog is closed twice, the
        // second time returning type 61 again together with 62.
        run.put("actions", JSONObject.parseArray("[{\"set\": \"admissiondate\", \"value\": \"2015-09-01\"},"
                + " {\"set\": \"gradutiondate\", \"value\": \"2014-07-01\"}, {\"itemClick\": \"btnaddcert\"},"
                + " {\"closeForm\": true, \"returnData\": [61]}, {\"itemClick\": \"btnaddcert\"},"
                + " {\"closeForm\": true, \"returnData\": [61, 62]}, {\"click\": \"btn_save\"}]"));
        JSONObject result = Runs.run(EDU, run.toJSONString());
        // Expected order: a highest-degree tip, the date error on change, the duplicate type tip
        // on the second pick, and the date error again on save.
        assertEquals("[{\"tip\":\"该学历将成为最高学历。\"},{\"error\":\"入学日期应早于毕业日期。\"},{\"tip\":\"教育证件类型“学位证”已存在，请勿重复添加。\"},"
                + "{\"error\":\"入学日期应早于毕业日期。\"}]", result.getString("messages"));
        // The save is refused, so all buckets stay empty and the form stays open.
        assertEquals("{\"inserted\":{},\"updated\":{},\"deleted\":{}}", result.getString("store"));
        assertFalse(result.getBooleanValue("closed"));
    }

    @Test
    void uncheckingTheMajorCertificateHandsTheFlagToThePersonsOtherOne() throws Exception {
        // The dialog data gains a second, non-major certificate 5003 for person 1001, so there is
        // another one to hand the flag to.
        JSONObject data = JSONObject.parseObject(java.nio.file.Files.readString(Path.of("examples/dialog-data.json")));
        data.getJSONArray("hrpi_percre").add(JSONObject.parseObject("{\"id\": 5003, \"boid\": 5003, \"person\": 1001, \"credentialstype\": \"1020\","
                + " \"ismajor\": false, \"number\": \"E5003\", \"iscurrentversion\": true, \"datastatus\": \"1\", \"createtime\": \"2021-01-01\"}"));
        // The run uses that data and opens certificate 5001 in EDIT.
        JSONObject run = JSONObject.parseObject(java.nio.file.Files.readString(PERCRE)).fluentPut("data", data).fluentPut("status", "EDIT");
        run.getJSONObject("customParams").fluentPut("person", 1001).fluentPut("pkid", "5001");
        // Unchecking ismajor on the major certificate and saving triggers the hand-over.
        run.put("actions", JSONObject.parseArray("[{\"set\": \"ismajor\", \"value\": false}, {\"click\": \"btn_save\"}]"));
        JSONObject result = Runs.run(PERCRE, run.toJSONString());

        StringBuilder versions = new StringBuilder();
        store(result, "updated").getJSONArray("hrpi_percre").forEach(row -> versions.append(((JSONObject) row).get("id")).append(":")
                .append(((JSONObject) row).get("ismajor")).append(" "));
        // 5003 is updated to major before 5001 is updated to non-major; the trailing space comes
        // from the builder appending one after every row.
        assertEquals("5003:true 5001:false ", versions.toString());
    }

    @Test
    void basicInfoRefusesANegativeHeight() throws Exception {
        // A negative height is refused with a tip and nothing is inserted.
        JSONObject result = Runs.run(Path.of("examples/basicinfo-pcform.json"),
                "{\"actions\": [{\"set\": \"hrpi_pernontsprop-height\", \"value\": -1.7}, {\"click\": \"btn_save\"}]}");
        assertEquals("[{\"tip\":\"“身高”应为非负数。\"}]", result.getString("messages"));
        assertTrue(store(result, "inserted").isEmpty());
    }
}
