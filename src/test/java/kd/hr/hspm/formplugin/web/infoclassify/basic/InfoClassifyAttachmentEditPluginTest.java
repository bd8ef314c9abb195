/*
 * Runs the professional-title edit plugin on record 6001, which already holds one attachment. It
 * checks what the store inserts into and deletes from bos_attachment on update and on save.
 * titleForm builds the run file from PERSONS and run in InfoClassifyEditPluginTest, and uids
 * collects the uid of each changed attachment row. The tests cover an update whose only change is
 * in the attachment panel, an update with no change at all, and a first save that must bind new
 * uploads to the newly created pk.
 */
package kd.hr.hspm.formplugin.web.infoclassify.basic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** The info-class edit dialog with attachments, run through the host runner. */
class InfoClassifyAttachmentEditPluginTest {
    /**
     * The existing attachment is bound to title 6001 through formid, pkid (a string) and the
     * standard panel key. This is the file the remove action drops.
     */
    static final String OLD_FILE = "{\"id\": 9001, \"formid\": \"hrpi_perprotitle\", \"pkid\": \"6001\","
            + "\"attachkey\": \"attachmentpanelap_std\", \"uid\": \"u-old\", \"name\": \"old.pdf\", \"size\": 1024}";
    /**
     * Uploads one new file whose size is given as a string; the first test checks that it is
     * stored as a number.
     */
    static final String UPLOAD_NEW = "{\"upload\": \"attachmentpanelap_std\", \"files\": [{\"uid\": \"u-new\", \"name\": \"new.pdf\", \"size\": \"2048\"}]}";

    /**
     * ADDNEW leaves out the pk, so the form starts blank; every other status opens record 6001.
     */
    static JSONObject titleForm(String status, String actions) throws Exception {
        return InfoClassifyEditPluginTest.run("{\"data\": {" + InfoClassifyEditPluginTest.PERSONS + ","
                + "\"hrpi_perprotitle\": [{\"id\": 6001, \"person\": 1001, \"title\": \"工程师\"}],"
                + "\"bos_attachment\": [" + OLD_FILE + "]}, \"form\": \"hrpi_perprotitle\","
                + "\"plugins\": [\"kd.hr.hspm.formplugin.web.infoclassify.perprotitle.PerprotitleEditPlugin\"],"
                + "\"status\": \"" + status + "\"" + ("ADDNEW".equals(status) ? "" : ", \"pk\": 6001")
                + ", \"actions\": [" + actions + "]}");
    }

    /**
     * Returns an empty list when the run changed no attachment rows, because rows turns a missing
     * entity into List.of().
     */
    static List<Object> uids(JSONObject result, String change) {
        return InfoClassifyEditPluginTest.rows(result, change, "bos_attachment").stream().map(row -> row.get("uid")).collect(Collectors.toList());
    }

    @Test
    void attachmentOnlyUpdateReplacesTheRecordsAttachments() throws Exception {
        // No field of the title changes, so the upload and the removal alone have to keep the
        // update from being cancelled.
        JSONObject result = titleForm("EDIT", UPLOAD_NEW + ","
                + "{\"remove\": \"attachmentpanelap_std\", \"files\": [{\"uid\": \"u-old\"}]}, {\"operate\": \"update\"}");

        assertEquals(false, result.getJSONArray("operations").getJSONObject(0).get("cancelled"));
        assertEquals(List.of("u-new"), uids(result, "inserted"));
        assertEquals(List.of("u-old"), uids(result, "deleted"));
        // pkid is the record id as a string, the same form OLD_FILE uses.
        Map<String, Object> bound = InfoClassifyEditPluginTest.rows(result, "inserted", "bos_attachment").get(0);
        assertEquals("6001", bound.get("pkid"));
        assertEquals(2048L, ((Number) bound.get("size")).longValue());
        assertEquals(6001L, ((Number) result.get("returnData")).longValue());
        assertTrue(result.getBooleanValue("closed"));
    }

    @Test
    void updateWithNoChangeAtAllIsCancelled() throws Exception {
        // Neither the fields nor the attachments change, so the update is cancelled and the store
        // stays empty, yet the dialog still closes.
        JSONObject result = titleForm("EDIT", "{\"operate\": \"update\"}");

        assertEquals(true, result.getJSONArray("operations").getJSONObject(0).get("cancelled"));
        assertTrue(result.getBooleanValue("closed"));
        assertEquals("{\"inserted\":{},\"updated\":{},\"deleted\":{}}", result.getString("store"));
    }

    @Test
    void savingNewRecordBindsUploadsToItsNewPk() throws Exception {
        JSONObject result = titleForm("ADDNEW", "{\"set\": \"title\", \"value\": \"高级工程师\"}," + UPLOAD_NEW + ", {\"operate\": \"save\"}");

        Object pk = result.get("returnData");
        Map<String, Object> bound = InfoClassifyEditPluginTest.rows(result, "inserted", "bos_attachment").get(0);
        // The upload had no pk to bind to when it was made. After the save, its pkid must equal
        // the new id returned to the caller.
        assertEquals(String.valueOf(pk), bound.get("pkid"));
        assertEquals("u-new", bound.get("uid"));
    }
}
