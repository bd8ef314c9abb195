/*
 * Runs the hobby edit plugin through HostRunner and checks the store, the returned pk, closing and
 * button visibility for each form status. run parses the inline run file with ordered fields and
 * hands the working directory to the runner. hobbyForm seeds two versions of one person plus hobby
 * 5001, and rows reads the inserted, updated or deleted rows of one entity from the result's
 * store. Save is used in ADDNEW and update in EDIT, and either one is cancelled when nothing
 * changed.
 */
package kd.hr.hspm.formplugin.web.infoclassify.basic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import host.HostRunner;

/** The info-class edit dialog, run through the host runner. */
class InfoClassifyEditPluginTest {
    /**
     * Two versions of the same person: 1001 is current, and 1002 is a non-current version that
     * shares boid 1001. The import test expects 1002 to map to 1001.
     */
    static final String PERSONS = "\"hrpi_person\": ["
            + "{\"id\": 1001, \"number\": \"E001\", \"boid\": 1001, \"iscurrentversion\": true},"
            + "{\"id\": 1002, \"number\": \"E001\", \"boid\": 1001, \"iscurrentversion\": false}]";
    static final String HOBBY = "{\"id\": 5001, \"person\": 1001, \"hobby\": \"围棋\"}";

    /**
     * Feature.OrderedField keeps the run file's object keys in the order written. Path.of(".") is
     * the base directory passed to the runner.
     */
    static JSONObject run(String runFile) throws Exception {
        return HostRunner.run(JSON.parseObject(runFile, Feature.OrderedField), Path.of("."));
    }

    /** The rows the run inserted, updated or deleted (change) in the entity. */
    static List<Map<String, Object>> rows(JSONObject result, String change, String entity) {
        Object rows = result.getJSONObject("store").getJSONObject(change).get(entity);
        // An entity the run never touched is missing from the change map, so null becomes an empty
        // list and callers that count rows get zero.
        return rows == null ? List.of() : (List<Map<String, Object>>) rows;
    }

    /**
     * ADDNEW leaves out the pk, and any other status opens hobby 5001.
     */
    static JSONObject hobbyForm(String status, String actions) throws Exception {
        return run("{\"data\": {" + PERSONS + ", \"hrpi_perhobby\": [" + HOBBY + "]}, \"form\": \"hrpi_perhobby\","
                + "\"plugins\": [\"kd.hr.hspm.formplugin.web.infoclassify.perhobby.PerhobbyEditPlugin\"],"
                + "\"status\": \"" + status + "\"" + ("ADDNEW".equals(status) ? "" : ", \"pk\": 5001")
                + ", \"actions\": [" + actions + "]}");
    }

    @Test
    void savingNewRecordStoresItReturnsItsPkAndCloses() throws Exception {
        JSONObject result = hobbyForm("ADDNEW", "{\"set\": \"person\", \"value\": 1001},"
                + "{\"set\": \"hobby\", \"value\": \"象棋\"}, {\"operate\": \"save\"}");

        List<Map<String, Object>> inserted = rows(result, "inserted", "hrpi_perhobby");
        assertEquals(1, inserted.size());
        assertEquals("象棋", inserted.get(0).get("hobby"));
        assertEquals(1001L, ((Number) inserted.get(0).get("person")).longValue());
        // a new record is the current version of its own business object
        assertEquals(List.of(inserted.get(0).get("id"), true, "1"), List.of(inserted.get(0).get("boid"), inserted.get(0).get("iscurrentversion"), inserted.get(0).get("datastatus")));
        // The returned pk is the inserted id, and it is larger than Integer.MAX_VALUE, so it
        // arrives as a Long and not an Integer.
        assertEquals(inserted.get(0).get("id"), result.get("returnData"));
        assertTrue((Long) result.get("returnData") > Integer.MAX_VALUE);
        assertTrue(result.getBooleanValue("closed"));
    }

    @Test
    void statusDecidesWhichButtonsHide() throws Exception {
        // ADDNEW hides update, EDIT hides save, and VIEW hides both. Each view map lists only the
        // buttons the plugin touched.
        assertEquals("{\"btnupdate\":{\"visible\":false}}", JSON.toJSONString(hobbyForm("ADDNEW", "").get("view")));
        assertEquals("{\"btnsave\":{\"visible\":false}}", JSON.toJSONString(hobbyForm("EDIT", "").get("view")));
        assertEquals("{\"btnsave\":{\"visible\":false},\"btnupdate\":{\"visible\":false}}", JSON.toJSONString(hobbyForm("VIEW", "").get("view")));
    }

    @Test
    void unchangedUpdateIsCancelledButReturnsPk() throws Exception {
        // Setting hobby to the value it already has counts as no change. The update is cancelled
        // and nothing is stored, but pk 5001 still comes back and the dialog closes.
        JSONObject result = hobbyForm("EDIT", "{\"set\": \"hobby\", \"value\": \"围棋\"}, {\"operate\": \"update\"}");

        assertEquals(true, result.getJSONArray("operations").getJSONObject(0).get("cancelled"));
        assertEquals(5001L, ((Number) result.get("returnData")).longValue());
        assertTrue(result.getBooleanValue("closed"));
        assertEquals("{\"inserted\":{},\"updated\":{},\"deleted\":{}}", result.getString("store"));
    }

    @Test
    void changedUpdateWritesTheRecord() throws Exception {
        JSONObject result = hobbyForm("EDIT", "{\"set\": \"hobby\", \"value\": \"象棋\"}, {\"operate\": \"update\"}");

        Map<String, Object> updated = rows(result, "updated", "hrpi_perhobby").get(0);
        assertEquals("象棋", updated.get("hobby"));
        assertEquals(5001L, ((Number) result.get("returnData")).longValue());
    }

    @Test
    void unchangedSaveIsCancelledAndClosesWithoutData() throws Exception {
        // A new form with no field set is cancelled and closes without returnData, unlike an
        // unchanged update, which returns its pk.
        JSONObject result = hobbyForm("ADDNEW", "{\"operate\": \"save\"}");

        assertEquals(true, result.getJSONArray("operations").getJSONObject(0).get("cancelled"));
        assertNull(result.get("returnData"));
        assertTrue(result.getBooleanValue("closed"));
    }

    @Test
    void importRemapsPersonVersionsToTheCurrentOneOnly() throws Exception {
        // The same id 1002 appears in two entities. Only the hrpi_person id is remapped to the
        // current version 1001, and the bd_country id passes through unchanged.
        JSONObject result = hobbyForm("ADDNEW", "{\"import\": {\"hrpi_person\": [1002], \"bd_country\": [1002]}}");

        assertEquals("{\"hrpi_person\":[1001],\"bd_country\":[1002]}", JSON.toJSONString(result.get("import")));
    }
}
