/*
 * Checks the contact info mobile form's email rules by running examples/percontact-mobform.json
 * with a set-then-save action pair. A malformed address gets a format tip, an address used by
 * another person gets an error, and in both cases nothing is stored. A valid, unused address
 * updates the current contact row in place.
 */
package kd.hr.hspm.formplugin.web.mobile.absbase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** The contact info mobile form, run through the host runner on examples/percontact-mobform.json. */
class ContactMobFormTest {
    static final Path RUN = Path.of("examples/percontact-mobform.json");

    static JSONObject save(String field, String value) throws Exception {
        // Replaces the script's actions with one set and one save. field and value are spliced
        // into the JSON unescaped.
        return Runs.run(RUN, "{\"actions\": [{\"set\": \"" + field + "\", \"value\": \"" + value + "\"}, {\"click\": \"btn_save\"}]}");
    }

    @Test
    void aMalformedPersonalEmailIsRefusedAndNothingIsSaved() throws Exception {
        // The base script's own actions carry a malformed personal email, so the save stops after
        // two messages with no insert.
        JSONObject result = Runs.run(RUN, "{}");

        assertEquals("“个人电子邮箱”格式不正确，请修改。", result.getJSONArray("messages").getJSONObject(0).get("tip"));
        assertEquals(2, result.getJSONArray("messages").size());
        assertTrue(result.getJSONObject("store").getJSONObject("inserted").isEmpty());
    }

    @Test
    void emailsAreCheckedForFormatAndForUseByAnotherPerson() throws Exception {
        JSONObject business = save("hrpi_percontact-busemail", "corp@");
        assertEquals("“公司电子邮箱”格式不正确，请修改。", business.getJSONArray("messages").getJSONObject(0).get("tip"));
        assertTrue(business.getJSONObject("store").getJSONObject("inserted").isEmpty());

        // In the example data this address belongs to another person.
        JSONObject taken = save("hrpi_percontact-peremail", "wangwu@example.com");
        assertEquals("个人邮箱已被其他人员使用，请修改。", taken.getJSONArray("messages").getJSONObject(0).get("error"));
        assertTrue(taken.getJSONObject("store").getJSONObject("inserted").isEmpty());

        JSONObject saved = save("hrpi_percontact-peremail", "new@example.com");
        JSONObject version = saved.getJSONObject("store").getJSONObject("updated").getJSONArray("hrpi_percontact").getJSONObject(0);
        // Contact row 7001 is updated in place with the new address.
        assertEquals("new@example.com 7001", version.get("peremail") + " " + version.get("id"));
    }
}
