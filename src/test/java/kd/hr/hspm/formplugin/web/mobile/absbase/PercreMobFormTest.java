/*
 * Exercises the mobile certificate form on its own example file: run passes overrides to Runs.run,
 * and inserted returns the store's inserted map. The tests check which panels show for a
 * credential type with no configuration of its own and that such a record is saved as the current
 * version. They also check that a repeated ID-card type and an issue date of today are refused
 * with nothing inserted, and that unmarking the main credential in edit status moves the main flag
 * to the person's other credential.
 */
package kd.hr.hspm.formplugin.web.mobile.absbase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** The mobile certificate form, run through the host runner on examples/percre-mobform.json. */
class PercreMobFormTest {
    static final Path RUN = Path.of("examples/percre-mobform.json");

    static JSONObject run(String overrides) throws Exception {
        return Runs.run(RUN, overrides);
    }

    static JSONObject inserted(JSONObject result) {
        return result.getJSONObject("store").getJSONObject("inserted");
    }

    @Test
    void anUnconfiguredTypeShowsTheOtherTypesFieldsAndIsSaved() throws Exception {
        JSONObject result = run("{}");

        JSONObject view = result.getJSONObject("view");
        assertEquals(Boolean.FALSE, view.getJSONObject("containerflex_image").get("visible"));
        assertEquals(Boolean.FALSE, view.getJSONObject("containerflex_1issuedate").get("visible"));
        assertEquals(Boolean.TRUE, view.getJSONObject("containerflex_1number").get("visible"));
        assertEquals(Boolean.TRUE, view.getJSONObject("attachmentpanelap_std").get("visible"));
        JSONObject row = inserted(result).getJSONArray("hrpi_percre").getJSONObject(0);
        assertEquals("1900 J778 北京", row.get("credentialstype") + " " + row.get("number") + " " + row.get("issuingplace"));
        // a new record saved without audit is the effective current version
        assertEquals("true 1", row.get("iscurrentversion") + " " + row.get("datastatus"));
        assertEquals(Boolean.TRUE, result.get("closed"));
    }

    @Test
    void aSecondIdCardAndAnIssueDateOfTodayAreRefused() throws Exception {
        // The example data already holds a credential of type 1010, so adding another is refused,
        // and the error is the last message.
        JSONObject idCard = run("{\"actions\": [{\"set\": \"credentialstype\", \"value\": 1010},"
                + " {\"set\": \"number\", \"value\": \"110105198001010016\"}, {\"click\": \"btn_save\"}]}");
        JSONArray messages = idCard.getJSONArray("messages");
        assertEquals("证件类型为“中国居民身份证”的证件信息已存在，请勿重复添加。", messages.getJSONObject(messages.size() - 1).get("error"));
        assertTrue(inserted(idCard).isEmpty());

        // LocalDate.now() prints as yyyy-MM-dd, the form the date field takes; an issue date equal
        // to today is refused.
        JSONObject issuedToday = run("{\"actions\": [{\"set\": \"credentialstype\", \"value\": 1020}, {\"set\": \"number\", \"value\": \"E999\"},"
                + " {\"set\": \"issuedate\", \"value\": \"" + LocalDate.now() + "\"}, {\"click\": \"btn_save\"}]}");
        messages = issuedToday.getJSONArray("messages");
        assertEquals("证件签发日期应早于当前日期。", messages.getJSONObject(messages.size() - 1).get("error"));
        assertTrue(inserted(issuedToday).isEmpty());
    }

    @Test
    void unmarkingTheMainCredentialMakesTheOtherOneMain() throws Exception {
        // Reuses the example's customParams but switches them to edit status on record 5001, the
        // current main credential.
        JSONObject customParams = JSON.parseObject(Files.readString(RUN)).getJSONObject("customParams")
                .fluentPut("cus_status", "cus_edit").fluentPut("pkid", "5001");
        JSONObject result = run("{\"customParams\": " + customParams
                + ", \"actions\": [{\"set\": \"ismajor\", \"value\": false}, {\"click\": \"btn_save\"}]}");

        // Maps each updated row's id to its ismajor flag; toMap throws on a repeated id, so each
        // record must appear once in updated.
        Map<Object, Object> majorById = result.getJSONObject("store").getJSONObject("updated").getJSONArray("hrpi_percre").stream()
                .map(row -> (JSONObject) row).collect(Collectors.toMap(row -> row.get("id"), row -> row.get("ismajor")));
        assertEquals(Map.of(5001, false, 5002, true), majorById);
        // The grandparent page's cache names 5002, the new main credential, under unableDelete.
        assertEquals("5002", result.getJSONObject("parent").getJSONObject("parent").getJSONObject("pageCache").get("unableDelete"));
    }
}
