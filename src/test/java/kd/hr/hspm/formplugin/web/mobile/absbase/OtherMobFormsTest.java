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

/** J6: the other mobile edit forms, run through the host runner on examples/preworkexp-mobform.json with their own form. */
class OtherMobFormsTest {
    static final String PLUGINS = "kd.hr.hspm.formplugin.web.mobile.schedule.draw.formview.";

    /** Opens the form of the plug-in with one group of fields {number, type, displayname[, refkey]} of the entity. */
    static JSONObject run(String form, String plugin, String entity, String status, String fields, String actions) throws Exception {
        JSONArray groupFields = JSON.parseArray(fields);
        for (Object field : groupFields) {
            ((JSONObject) field).fluentPut("pnumber", entity)
                    .fluentPut("isedit", true).fluentPut("isrequired", false).fluentPut("isaudit", false);
        }
        JSONObject params = new JSONObject().fluentPut("groupname", "信息").fluentPut("targetkey", "1000")
                .fluentPut("groups", new JSONArray().fluentAdd(new JSONObject().fluentPut("gname", "信息").fluentPut("fields", groupFields)));
        JSONObject overrides = new JSONObject().fluentPut("form", form).fluentPut("plugins", new JSONArray().fluentAdd(PLUGINS + plugin))
                .fluentPut("customParams", new JSONObject().fluentPut("person", 1001).fluentPut("employee", 3001)
                        .fluentPut("cus_status", status).fluentPut("params", params.toJSONString()))
                .fluentPut("actions", JSON.parseArray(actions));
        return Runs.run(Path.of("examples/preworkexp-mobform.json"), overrides.toJSONString());
    }

    @Test
    void aNegativeChildrenNumberIsRefused() throws Exception {
        JSONObject result = run("hspm_fertilityinfo_mdv", "FertilityInfoMobEditPlugin", "hrpi_fertilityinfo", "cus_addnew",
                "[{\"number\": \"childname\", \"type\": \"text\", \"displayname\": \"子女姓名\"},"
                        + " {\"number\": \"childrennumber\", \"type\": \"integer\", \"displayname\": \"本次生育胎儿数\"}]",
                "[{\"set\": \"childname\", \"value\": \"小明\"}, {\"set\": \"childrennumber\", \"value\": -1}, {\"click\": \"btn_save\"}]");

        JSONArray messages = result.getJSONArray("messages");
        assertEquals("“本次生育胎儿数”应为非负整数。", messages.getJSONObject(messages.size() - 1).get("tip"));
        assertTrue(result.getJSONObject("store").getJSONObject("inserted").isEmpty());
    }

    @Test
    void theCertificateWaitsForALanguageAndItsPickerListsThatLanguagesCertificates() throws Exception {
        String fields = "[{\"number\": \"language\", \"type\": \"basedata\", \"displayname\": \"语种\", \"refkey\": \"hbss_languagetype\"},"
                + " {\"number\": \"languagecert\", \"type\": \"basedata\", \"displayname\": \"语言证书\", \"refkey\": \"hbss_languagecert\"}]";
        JSONObject added = run("hspm_languageskills_mdv", "LanguageSkillsMobEditPlugin", "hrpi_languageskills", "cus_addnew", fields,
                "[{\"set\": \"language\", \"value\": 12}, {\"f7\": \"languagecert\"}]");

        assertEquals(Boolean.TRUE, added.getJSONObject("view").getJSONObject("languagecert").get("enable"));
        assertArrayEquals(new Object[]{22L}, added.getJSONObject("f7").getJSONArray("rows").stream().map(id -> ((Number) id).longValue()).toArray());
        assertEquals(Boolean.FALSE, run("hspm_languageskills_mdv", "LanguageSkillsMobEditPlugin", "hrpi_languageskills", "cus_addnew",
                fields, "[]").getJSONObject("view").getJSONObject("languagecert").get("enable"));
    }

    @Test
    void theTrialPeriodOpensReadOnlyWhateverStatusItIsGiven() throws Exception {
        JSONObject result = run("hspm_trialperiod_mdv", "TrialPeriodMobEditPlugin", "hrpi_trialperiod", "cus_edit",
                "[{\"number\": \"hrpi_trialperiod-startdate\", \"type\": \"date\", \"displayname\": \"试用期开始日期\", \"across_entity\": \"1\"}]",
                "[]");

        assertEquals("VIEW", result.get("status"));
        assertEquals("2020-01-01", result.getJSONObject("view").getJSONObject("hrpi_trialperiod-startdate").get("text"));
    }
}
