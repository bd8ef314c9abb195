/*
 * Exercises the basic info edit form by handing the host runner one JSON script per test: seed
 * rows for person 1001, an optional current service-length row and the form record, then set and
 * operate actions run in order against the edit plugin. Each test reads the runner's JSON result
 * and checks the messages, whether the update was cancelled, the model values, the page cache and
 * the store of inserted, updated and deleted rows.
 */
package kd.hr.hspm.formplugin.web.infoclassify.personinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runs;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;

/** The basic info edit form, run through the host runner. */
class PersonInfoEditPluginTest {
    /**
     * Builds and runs the script. A null adjust leaves hrpi_perserlen empty; otherwise it becomes
     * one current-version row for person 1001 with that adjustworkage, spliced in raw, so it must
     * be a valid JSON number. headsculpture is quoted, while actions is spliced raw between the
     * brackets. hspm_openocr is passed as true on every run.
     */
    static JSONObject personinfo(String adjust, String headsculpture, String actions) throws Exception {
        return Runs.run("{\"data\": {\"hrpi_person\": [{\"id\": 1001, \"name\": \"张三\"}],"
                + "\"hrpi_perserlen\": [" + (adjust == null ? "" : "{\"id\": 9001, \"person\": 1001, \"adjustworkage\": " + adjust + ", \"iscurrentversion\": true}") + "],"
                + "\"hspm_personinfo\": [{\"id\": 1001, \"person\": 1001, \"name\": \"张三\", \"birthday\": \"1990-06-01\","
                + "\"beginservicedate\": \"2015-07-01\", \"headsculpture\": \"" + headsculpture + "\"}]},"
                + "\"kind\": \"bill\", \"form\": \"hspm_personinfo\", \"status\": \"EDIT\", \"pk\": 1001, \"parameters\": {\"hspm_openocr\": \"true\"},"
                + "\"plugins\": [\"kd.hr.hspm.formplugin.web.infoclassify.personinfo.PersonInfoEditPlugin\"], \"actions\": [" + actions + "]}");
    }

    @Test
    void futureBirthdayIsRefusedAndBlocksTheSave() throws Exception {
        // Tomorrow is in the future whenever the test runs, so the check never goes stale.
        JSONObject result = personinfo(null, "a.png", "{\"set\": \"birthday\", \"value\": \"" + LocalDate.now().plusDays(1) + "\"}, {\"operate\": \"update\"}");

        // The same refusal is expected twice for the one bad value, and no other message appears.
        assertEquals("[{\"error\":\"出生日期应早于当前日期。\"},{\"error\":\"出生日期应早于当前日期。\"}]", result.getString("messages"));
        // The first operation is the update, and it must come back cancelled.
        assertEquals(true, result.getJSONArray("operations").getJSONObject(0).get("cancelled"));
        // A cancelled save leaves the store with no inserted, updated or deleted rows.
        assertEquals("{\"inserted\":{},\"updated\":{},\"deleted\":{}}", result.getString("store"));
    }

    @Test
    void serviceLengthIsTheAdjustmentPlusYearsSinceJoining() throws Exception {
        // The expected values below count these 730 days as 2.00 years.
        String joined = LocalDate.now().minusDays(730).toString();
        JSONObject result = personinfo("1.5", "a.png", "{\"set\": \"beginservicedate\", \"value\": \"" + joined + "\"}, {\"operate\": \"update\"}");

        // The 1.5 adjustment plus 2.00 years since joining gives 3.50, kept at two decimal places.
        assertEquals(new BigDecimal("3.50"), result.getJSONObject("model").getBigDecimal("servicelen"));
        // With no adjustment row, only the years since joining remain. This run has no update
        // action, so servicelen is already recalculated when the field is set.
        assertEquals(new BigDecimal("2.00"), personinfo(null, "a.png", "{\"set\": \"beginservicedate\", \"value\": \"" + joined + "\"}")
                .getJSONObject("model").getBigDecimal("servicelen"));
        JSONObject updated = result.getJSONObject("store").getJSONObject("updated").getJSONArray("hspm_personinfo").getJSONObject(0);
        // Age is checked only as a lower bound because it grows with the run date.
        assertTrue(updated.getIntValue("age") >= 36);
        // After a successful update, the form hands back the record's pk 1001 as returnData.
        assertEquals(1001, result.getIntValue("returnData"));
    }

    @Test
    void negativeServiceLengthIsBlocked() throws Exception {
        // Adding -50 to the years since the seeded joining date stays negative. A photo change is
        // used only to give the update something to save.
        JSONObject result = personinfo("-50", "a.png", "{\"set\": \"headsculpture\", \"value\": \"b.png\"}, {\"operate\": \"update\"}");

        // Unlike the future birthday, the negative length is reported once, and the update is
        // still cancelled.
        assertEquals("[{\"error\":\"社会工龄为非负数。\"}]", result.getString("messages"));
        assertEquals(true, result.getJSONArray("operations").getJSONObject(0).get("cancelled"));
    }

    @Test
    void emptyPhotoGetsTheNameAvatar() throws Exception {
        // The record is seeded with an empty photo, so the plugin fills the model with an avatar
        // built from the person's name.
        JSONObject result = personinfo(null, "", "{\"set\": \"birthday\", \"value\": \"1991-01-01\"}, {\"operate\": \"update\"}");

        // The expected avatar comes from the SDK's own builder for the same name, so the test does
        // not fix its output format.
        assertEquals(BusinessUtils.createAvatar("张三"), result.getJSONObject("model").get("headsculpture"));
        // The page cache keeps the photo as it was stored, which is empty.
        assertEquals("{\"headsculpture\":\"\"}", result.getString("pageCache"));
    }
}
