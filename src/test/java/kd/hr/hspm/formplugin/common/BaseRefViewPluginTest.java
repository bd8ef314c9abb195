/*
 * Runs BaseRefViewPlugin on the base form hrpi_perhobby, opened in EDIT status on record 5001
 * under a parent form. It checks that the parent decides whether the form is switched to view.
 */
package kd.hr.hspm.formplugin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** A base data form embedded in another page turns read-only. */
class BaseRefViewPluginTest {
    /**
     * The run spec is built inline with one hrpi_perhobby row loaded by pk, so only the parent
     * form id changes between calls.
     */
    static JSONObject embedded(String parent) throws Exception {
        return Runs.run("{\"data\": {\"hrpi_perhobby\": [{\"id\": 5001}]}, \"kind\": \"base\", \"form\": \"hrpi_perhobby\","
                + "\"status\": \"EDIT\", \"pk\": 5001, \"parent\": {\"form\": \"" + parent + "\"},"
                + "\"plugins\": [\"kd.hr.hspm.formplugin.common.BaseRefViewPlugin\"]}");
    }

    @Test
    void embeddedFormTurnsToViewUnlessTheParentIsADesignerOrList() throws Exception {
        // Under an ordinary page such as hspm_ermanfile, both the form status and the bill status
        // read VIEW.
        JSONObject embedded = embedded("hspm_ermanfile");
        assertEquals("VIEW", embedded.get("status"));
        assertEquals("VIEW", embedded.get("billStatus"));

        // With bos_list as parent, the status stays EDIT and no billStatus key is written at all.
        JSONObject fromList = embedded("bos_list");
        assertEquals("EDIT", fromList.get("status"));
        assertEquals(null, fromList.get("billStatus"));
    }
}
