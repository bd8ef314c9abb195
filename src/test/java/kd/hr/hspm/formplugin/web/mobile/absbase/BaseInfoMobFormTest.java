/*
 * Runs the basic info mobile form script through the host runner and checks what a save writes.
 * The current-version hrpi_pernontsprop row is updated in place, while its old values are inserted
 * as a non-current history row pointing back to it through boid. One test rewrites the script so
 * that the configured birthday field becomes a text name field, then checks that the new name
 * reaches both the person and the file. Another test checks that a future birthday blocks the
 * save.
 */
package kd.hr.hspm.formplugin.web.mobile.absbase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** The basic info mobile form, run through the host runner on examples/basicinfo-mobform.json. */
class BaseInfoMobFormTest {
    static final Path RUN = Path.of("examples/basicinfo-mobform.json");

    @Test
    void editThenSaveUpdatesTheCurrentVersionOfTheOtherEntityAndKeepsTheOldValuesAsHistory() throws Exception {
        // The edit click alone switches the form to EDIT.
        assertEquals("EDIT", Runs.run(RUN, "{\"actions\": [{\"click\": \"btn_edit\"}]}").get("status"));
        // The base script's own actions edit and save, which leaves the form back in VIEW.
        JSONObject result = Runs.run(RUN, "{}");

        assertEquals("VIEW", result.get("status"));
        JSONObject version = result.getJSONObject("store").getJSONObject("updated").getJSONArray("hrpi_pernontsprop").getJSONObject(0);
        // Current version 8001 gets the new height 1.8 and stays current.
        assertEquals("1.8 8001 true", version.get("height") + " " + version.get("id") + " " + version.get("iscurrentversion"));
        JSONObject history = result.getJSONObject("store").getJSONObject("inserted").getJSONArray("hrpi_pernontsprop").getJSONObject(0);
        // The history row keeps the old 1.75, with boid 8001, and is not current.
        assertEquals("1.75 8001 false", history.get("height") + " " + history.get("boid") + " " + history.get("iscurrentversion"));
        assertEquals("保存成功", result.getJSONArray("messages").getJSONObject(0).get("message"));
    }

    @Test
    void aNewNameIsSavedToThePersonToo() throws Exception {
        JSONObject run = JSON.parseObject(Files.readString(RUN));
        JSONObject data = JSON.parseObject(Files.readString(Path.of("examples/mobform-data.json")));
        // A current file 900 for person 1001 is added so the save has a file record to update.
        data.put("hspm_ermanfile", JSON.parseArray("[{\"id\": 900, \"person\": 1001, \"number\": \"F900\", \"iscurrentversion\": true, \"datastatus\": \"1\"}]"));
        run.put("data", data);
        // The erfileid custom parameter links the form to that file.
        run.getJSONObject("customParams").put("erfileid", 900);
        // The field configuration inside the params string is rewritten by plain text replacement,
        // turning the birthday date field into a name text field.
        run.getJSONObject("customParams").put("params", run.getJSONObject("customParams").getString("params").replace("hrpi_pernontsprop-birthday", "hrpi_pernontsprop-name")
                .replace("\"date\"", "\"text\""));
        run.put("actions", JSON.parseArray("[{\"click\": \"btn_edit\"}, {\"set\": \"hrpi_pernontsprop-name\", \"value\": \"李雷雷\"}, {\"click\": \"btn_save\"}]"));
        JSONObject result = Runs.run(run.toJSONString());

        assertEquals("保存成功", result.getJSONArray("messages").getJSONObject(0).get("message"));
        JSONObject updated = result.getJSONObject("store").getJSONObject("updated");
        assertEquals("1001 李雷雷", updated.getJSONArray("hrpi_person").getJSONObject(0).get("id") + " " + updated.getJSONArray("hrpi_person").getJSONObject(0).get("name"));
        // The new name is written to both person 1001 and file 900.
        assertEquals("900 李雷雷", updated.getJSONArray("hspm_ermanfile").getJSONObject(0).get("id") + " " + updated.getJSONArray("hspm_ermanfile").getJSONObject(0).get("name"));
    }

    @Test
    void aFutureBirthdayIsRefused() throws Exception {
        // Edits, sets a far-future birthday and saves.
        JSONObject result = Runs.run(RUN, "{\"actions\": [{\"click\": \"btn_edit\"}, {\"set\": \"hrpi_pernontsprop-birthday\","
                + " \"value\": \"2999-01-01\"}, {\"click\": \"btn_save\"}]}");

        // The refusal is the second message, shown as a tip; the first message is not checked.
        assertEquals("出生日期应早于当前日期。", result.getJSONArray("messages").getJSONObject(1).get("tip"));
        // Nothing is inserted, so no history row is written.
        assertTrue(result.getJSONObject("store").getJSONObject("inserted").isEmpty());
    }
}
