package kd.hr.hspm.formplugin.web.employee.formview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** The PC drawn forms of the employee file (issue 12), run through the host runner on the examples. */
class PCFormsTest {

    static JSONObject store(JSONObject result, String change) {
        return result.getJSONObject("store").getJSONObject(change);
    }

    @Test
    void basicInfoSavesANewVersionWithAgeReadOnlyAndAFutureBirthdayIsRefused() throws Exception {
        Path run = Path.of("examples/basicinfo-pcform.json");
        JSONObject saved = Runs.run(run, "{}");
        assertEquals(false, saved.getJSONObject("view").getJSONObject("hrpi_pernontsprop-age").get("enable"));
        JSONObject version = store(saved, "inserted").getJSONArray("hrpi_pernontsprop").getJSONObject(0);
        assertEquals("1.8 8001", version.get("height") + " " + version.get("boid"));
        assertTrue(saved.getBooleanValue("closed"));

        JSONObject refused = Runs.run(run, "{\"actions\": [{\"set\": \"hrpi_pernontsprop-birthday\", \"value\": \"2999-01-01\"},"
                + " {\"click\": \"btn_save\"}]}");
        assertEquals("[{\"tip\":\"出生日期应早于当前日期。\"},{\"tip\":\"出生日期应早于当前日期。\"}]", refused.getString("messages"));
        assertTrue(store(refused, "inserted").isEmpty());
        assertFalse(refused.getBooleanValue("closed"));
    }

    @Test
    void fertilityTipsANegativeChildrenCountAndSavesANewVersion() throws Exception {
        Path run = Path.of("examples/fertility-pcform.json");
        JSONObject result = Runs.run(run, "{}");
        assertEquals("[{\"tip\":\"“本次生育胎儿数”应为非负整数。\"}]", result.getString("messages"));
        assertEquals("婚育信息仅用于办理生育相关业务。", result.getJSONObject("view").getJSONObject("tipscontent").get("text"));
        JSONObject version = store(result, "inserted").getJSONArray("hrpi_fertilityinfo").getJSONObject(0);
        assertEquals("3 6601", version.get("childrennumber") + " " + version.get("boid"));

        JSONObject viewed = Runs.run(run, "{\"status\": \"VIEW\", \"actions\": []}");
        assertEquals(false, viewed.getJSONObject("view").getJSONObject("tips").get("visible"));
    }

    static final Path PERCRE = Path.of("examples/percre-pcform.json");

    @Test
    void aFirstCertificateIsSavedAsTheMajorOne() throws Exception {
        JSONObject result = Runs.run(PERCRE, "{}");
        JSONObject row = store(result, "inserted").getJSONArray("hrpi_percre").getJSONObject(0);
        assertEquals("1003 1020 E7777 王五 true", row.get("person") + " " + row.get("credentialstype") + " " + row.get("number") + " "
                + row.get("percardname") + " " + row.get("ismajor"));
        assertTrue(result.getBooleanValue("closed"));
    }

    @Test
    void aCertificateRefusesABirthdayOfTodayAndASecondResidentIdCard() throws Exception {
        JSONObject today = Runs.run(PERCRE, "{\"actions\": [{\"set\": \"credentialstype\", \"value\": 1020}, {\"set\": \"number\", \"value\": \"E7777\"},"
                + " {\"set\": \"birthday\", \"value\": \"" + java.time.LocalDate.now() + "\"}, {\"click\": \"btn_save\"}]}");
        assertEquals("[{\"error\":\"出生日期应早于当前日期。\"},{\"error\":\"出生日期应早于当前日期。\"}]", today.getString("messages"));
        assertEquals("{\"inserted\":{},\"updated\":{},\"deleted\":{}}", today.getString("store"));

        JSONObject run = JSONObject.parseObject(java.nio.file.Files.readString(PERCRE));
        run.getJSONObject("customParams").put("person", 1001);
        run.put("actions", JSONObject.parseArray("[{\"set\": \"credentialstype\", \"value\": 1010},"
                + " {\"set\": \"number\", \"value\": \"110105194912310038\"}, {\"click\": \"btn_save\"}]"));
        JSONObject second = Runs.run(PERCRE, run.toJSONString());
        assertEquals("证件类型为“中国居民身份证”的证件信息已存在，请勿重复添加。", second.getJSONArray("messages").getJSONObject(1).get("error"));
        assertEquals("{\"inserted\":{},\"updated\":{},\"deleted\":{}}", second.getString("store"));
        assertFalse(second.getBooleanValue("closed"));
    }
}
