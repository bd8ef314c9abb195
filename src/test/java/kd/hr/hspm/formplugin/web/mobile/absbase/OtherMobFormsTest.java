/*
 * Runs several other mobile edit plug-ins on the same example file, replacing its form, plug-in
 * list, custom params and actions for each test. The seven-argument run turns a field list into
 * custom params: each field is marked editable and optional for the given entity, wrapped into one
 * group and serialised into the params string, while more supplies an optional pkid and any
 * further top-level override such as parent. The tests cover validation on save, a base-data
 * picker that depends on another field, forms that open read-only whatever status they get, saving
 * into the current version, and drafts whose audited changes wait in the home page cache.
 */
package kd.hr.hspm.formplugin.web.mobile.absbase;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** The other mobile edit forms, run through the host runner on examples/preworkexp-mobform.json with their own form. */
class OtherMobFormsTest {
    /**
     * Package prefix of the plug-ins under test; run appends the simple class name to it.
     */
    static final String PLUGINS = "kd.hr.hspm.formplugin.web.mobile.schedule.draw.formview.";

    static JSONObject run(String form, String plugin, String entity, String status, String fields, String actions) throws Exception {
        // Shorthand with no pkid and no other top-level overrides.
        return run(form, plugin, entity, status, fields, actions, "{}");
    }

    /** Opens the form of the plug-in with one group of fields {number, type, displayname[, refkey, isaudit]} of the entity; more: a pkid, a parent. */
    static JSONObject run(String form, String plugin, String entity, String status, String fields, String actions, String more) throws Exception {
        // pkid is removed from extra before extra is merged at the top level, so it ends up only
        // inside customParams; when more has no pkid, a null value is put there.
        JSONObject extra = JSON.parseObject(more);
        JSONArray groupFields = JSON.parseArray(fields);
        // isaudit is only filled in when absent, so a field that sets it to true keeps it, which
        // is how the address test marks a single audited field.
        for (Object field : groupFields) {
            ((JSONObject) field).fluentPut("pnumber", entity).fluentPut("isedit", true).fluentPut("isrequired", false).putIfAbsent("isaudit", false);
        }
        // The group name given here, 信息, is also the prefix of the home page cache key
        // 信息-entrycache that the address test reads back.
        JSONObject params = new JSONObject().fluentPut("groupname", "信息").fluentPut("targetkey", "1000")
                .fluentPut("groups", new JSONArray().fluentAdd(new JSONObject().fluentPut("gname", "信息").fluentPut("fields", groupFields)));
        // params goes into customParams as a JSON string, not an object, so it is serialised
        // first; person 1001 and employee 3001 are the same for every run.
        JSONObject overrides = new JSONObject().fluentPut("form", form).fluentPut("plugins", new JSONArray().fluentAdd(PLUGINS + plugin))
                .fluentPut("customParams", new JSONObject().fluentPut("person", 1001).fluentPut("employee", 3001)
                        .fluentPut("cus_status", status).fluentPut("params", params.toJSONString()).fluentPut("pkid", extra.remove("pkid")))
                .fluentPut("actions", JSON.parseArray(actions));
        // Keys left in more, such as parent, are copied last, so they would replace form, plugins,
        // customParams or actions if more named any of them.
        overrides.putAll(extra);
        return Runs.run(Path.of("examples/preworkexp-mobform.json"), overrides.toJSONString());
    }

    @Test
    void aNegativeChildrenNumberIsRefusedAndACorrectedRecordIsAddedAndShown() throws Exception {
        String fields = "[{\"number\": \"childname\", \"type\": \"text\", \"displayname\": \"子女姓名\"},"
                + " {\"number\": \"childrennumber\", \"type\": \"integer\", \"displayname\": \"本次生育胎儿数\"}]";
        // The script is left without its closing bracket so the second run can append a corrected
        // value and a second save to the same sequence.
        String actions = "[{\"set\": \"childname\", \"value\": \"小明\"}, {\"set\": \"childrennumber\", \"value\": -1}, {\"click\": \"btn_save\"}";
        JSONObject result = run("hspm_fertilityinfo_mdv", "FertilityInfoMobEditPlugin", "hrpi_fertilityinfo", "cus_addnew", fields, actions + "]");

        JSONArray messages = result.getJSONArray("messages");
        // The last message is read because earlier actions may add messages of their own before
        // the save's tip.
        assertEquals("“本次生育胎儿数”应为非负整数。", messages.getJSONObject(messages.size() - 1).get("tip"));
        // A refused save leaves the inserted map present but empty.
        assertTrue(result.getJSONObject("store").getJSONObject("inserted").isEmpty());

        // a person has several fertility records: the new one is added, and the home page shows it again by its id
        JSONObject added = run("hspm_fertilityinfo_mdv", "FertilityInfoMobEditPlugin", "hrpi_fertilityinfo", "cus_addnew", fields,
                actions + ", {\"set\": \"childrennumber\", \"value\": 2}, {\"click\": \"btn_save\"}]");
        JSONObject row = added.getJSONObject("store").getJSONObject("inserted").getJSONArray("hrpi_fertilityinfo").getJSONObject(0);
        assertEquals("小明 2 1001", row.get("childname") + " " + row.get("childrennumber") + " " + row.get("person"));
        // The view text is read after the save, showing the form redrawn with the saved value.
        assertEquals("2", added.getJSONObject("view").getJSONObject("childrennumber").get("text"));
        assertTrue(added.getJSONArray("errors").isEmpty());
    }

    @Test
    void aPageShowingThePersonFieldOpensAndSaves() throws Exception {
        // The group includes a person-type field with refkey hrpi_person that the actions never
        // set; the save must still succeed, with the row taking person 1001 from custom params.
        String fields = "[{\"number\": \"person\", \"type\": \"person\", \"displayname\": \"人员\", \"refkey\": \"hrpi_person\"},"
                + " {\"number\": \"childname\", \"type\": \"text\", \"displayname\": \"子女姓名\"}]";
        JSONObject result = run("hspm_fertilityinfo_mdv", "FertilityInfoMobEditPlugin", "hrpi_fertilityinfo", "cus_addnew", fields,
                "[{\"set\": \"childname\", \"value\": \"小明\"}, {\"click\": \"btn_save\"}]");

        assertTrue(result.getJSONArray("errors").isEmpty());
        JSONObject row = result.getJSONObject("store").getJSONObject("inserted").getJSONArray("hrpi_fertilityinfo").getJSONObject(0);
        assertEquals("小明 1001", row.get("childname") + " " + row.get("person"));
    }

    @Test
    void theCertificateWaitsForALanguageAndItsPickerListsThatLanguagesCertificates() throws Exception {
        String fields = "[{\"number\": \"language\", \"type\": \"basedata\", \"displayname\": \"语种\", \"refkey\": \"hbss_languagetype\"},"
                + " {\"number\": \"languagecert\", \"type\": \"basedata\", \"displayname\": \"语言证书\", \"refkey\": \"hbss_languagecert\"}]";
        // Language 12 is set before the certificate picker opens, so the picker lists only
        // certificate 22.
        JSONObject added = run("hspm_languageskills_mdv", "LanguageSkillsMobEditPlugin", "hrpi_languageskills", "cus_addnew", fields,
                "[{\"set\": \"language\", \"value\": 12}, {\"f7\": \"languagecert\"}]");

        assertEquals(Boolean.TRUE, added.getJSONObject("view").getJSONObject("languagecert").get("enable"));
        // Parsed ids may be Integer or Long, so each is widened to long before comparing with 22L.
        assertArrayEquals(new Object[]{22L}, added.getJSONObject("f7").getJSONArray("rows").stream().map(id -> ((Number) id).longValue()).toArray());
        // With no actions the certificate field stays disabled, so enabling it depends on a
        // language being set.
        assertEquals(Boolean.FALSE, run("hspm_languageskills_mdv", "LanguageSkillsMobEditPlugin", "hrpi_languageskills", "cus_addnew",
                fields, "[]").getJSONObject("view").getJSONObject("languagecert").get("enable"));

        // saved under the home page, the new record is shown again in view status, its base data in labels
        JSONObject saved = run("hspm_languageskills_mdv", "LanguageSkillsMobEditPlugin", "hrpi_languageskills", "cus_addnew", fields,
                "[{\"set\": \"language\", \"value\": 12}, {\"set\": \"languagecert\", \"value\": 22}, {\"click\": \"btn_save\"}]");
        assertTrue(saved.getJSONArray("errors").isEmpty());
        assertEquals(12, saved.getJSONObject("store").getJSONObject("inserted").getJSONArray("hrpi_languageskills").getJSONObject(0).get("language"));
        // After saving, the form status is VIEW and the language label shows the base-data name
        // for id 12 rather than the id.
        assertEquals("VIEW 日语", saved.get("status") + " " + saved.getJSONObject("view").getJSONObject("language").get("text"));
    }

    @Test
    void theTrialPeriodOpensReadOnlyWhateverStatusItIsGiven() throws Exception {
        // Status cus_edit is given, yet the form opens as VIEW; the field number carries the
        // entity prefix with across_entity 1, and its text comes from the stored trial period.
        JSONObject result = run("hspm_trialperiod_mdv", "TrialPeriodMobEditPlugin", "hrpi_trialperiod", "cus_edit",
                "[{\"number\": \"hrpi_trialperiod-startdate\", \"type\": \"date\", \"displayname\": \"试用期开始日期\", \"across_entity\": \"1\"}]",
                "[]");

        assertEquals("VIEW", result.get("status"));
        assertEquals("2020-01-01", result.getJSONObject("view").getJSONObject("hrpi_trialperiod-startdate").get("text"));
    }

    @Test
    void thePostingOpensReadOnlyWhateverStatusItIsGiven() throws Exception {
        // Even after btn_edit is clicked on record 9201, the status stays VIEW.
        JSONObject result = run("hspm_empposorgrel_mdv", "EmpPosoRgRelMobEditPlugin", "hrpi_empposorgrel", "cus_edit",
                "[{\"number\": \"startdate\", \"type\": \"date\", \"displayname\": \"开始日期\"}]", "[{\"click\": \"btn_edit\"}]",
                "{\"pkid\": \"9201\"}");

        assertEquals("VIEW", result.get("status"));
        assertEquals("2021-03-01", result.getJSONObject("view").getJSONObject("startdate").get("text"));
    }

    @Test
    void anEditedLengthOfServiceIsSavedInTheCurrentVersionOfItsEntity() throws Exception {
        String fields = "[{\"number\": \"hrpi_perserlen-adjustworkage\", \"type\": \"decimal\", \"displayname\": \"调整工龄\", \"across_entity\": \"1\"}]";
        // The row lands in updated, not inserted: the stored version 9301 is changed in place and
        // remains the current version, with the prefixed field saved under the plain name
        // adjustworkage.
        JSONObject result = run("hspm_perserlen_mdv", "PerserlenMobEditPlugin", "hrpi_perserlen", "cus_view", fields,
                "[{\"click\": \"btn_edit\"}, {\"set\": \"hrpi_perserlen-adjustworkage\", \"value\": 2.5}, {\"click\": \"btn_save\"}]");

        JSONObject store = result.getJSONObject("store");
        JSONObject version = store.getJSONObject("updated").getJSONArray("hrpi_perserlen").getJSONObject(0);
        assertEquals("2.5 9301 true", version.get("adjustworkage") + " " + version.get("id") + " " + version.get("iscurrentversion"));
        assertEquals("保存成功", result.getJSONArray("messages").getJSONObject(0).get("message"));
    }

    @Test
    void aNewAddressWithAnAuditedFieldIsADraftAndItsChangeWaitsInTheHomePageCache() throws Exception {
        // The parent override puts a card form under the home page, so the result nests parent
        // twice: the cache is read from the grandparent, while the card is refreshed and this form
        // is closed.
        JSONObject result = run("hspm_peraddress_mdg", "PerAddressMobEditPlugin", "hrpi_peraddress", "cus_addnew",
                "[{\"number\": \"addresstype\", \"type\": \"text\", \"displayname\": \"地址类型\"},"
                        + " {\"number\": \"address\", \"type\": \"text\", \"displayname\": \"详细地址\", \"isaudit\": true}]",
                "[{\"set\": \"addresstype\", \"value\": \"家庭地址\"}, {\"set\": \"address\", \"value\": \"北京路1号\"}, {\"click\": \"btn_save\"}]",
                "{\"parent\": {\"form\": \"hspm_mobcard\", \"parentForm\": \"hspm_moberhome\"}}");

        JSONObject row = result.getJSONObject("store").getJSONObject("inserted").getJSONArray("hrpi_peraddress").getJSONObject(0);
        // The one audited field makes the new address a draft with datastatus -3, and only
        // address, not addresstype, is queued as a pending change.
        assertEquals("北京路1号 家庭地址 -3", row.get("address") + " " + row.get("addresstype") + " " + row.get("datastatus"));
        JSONArray pending = JSON.parseArray(result.getJSONObject("parent").getJSONObject("parent").getJSONObject("pageCache").getString("信息-entrycache"));
        assertEquals("address", pending.getJSONObject(0).get("fieldname"));
        assertEquals(1, pending.size());
        assertEquals(Boolean.TRUE, result.getJSONObject("parent").get("refreshed"));
        assertEquals(Boolean.TRUE, result.get("closed"));
    }
}
