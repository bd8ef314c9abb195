/*
 * Runs the change-record forms on PC in the order a user meets them: the page draws one label per
 * info group that has records and embeds the first group's list, the list shows records newest
 * first and opens a detail form for a clicked row, the detail form splits text rows from picture
 * rows, and a picture cell opens an attachment form that previews the file. Each step hands its
 * data to the next through the customParams of the form it opens, which the tests read from the
 * result's forms array. Runs.run is called either with an example path and overrides or with a
 * full inline run string.
 */
package kd.hr.hspm.formplugin.web.employee.updaterecord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;

import host.Runs;

/** Change records on PC, run through the host runner: the page, its list, a record's detail and a picture's attachment. */
class ChangeRecordPcPluginTest {
    static final Path PC = Path.of("examples/changerecord-pc.json");

    /**
     * A JSON fragment spliced into inline runs so they load the change-record example data.
     */
    static final String DATA = "\"data\": \"examples/changerecord-data.json\"";

    @Test
    void pageDrawsOneLabelPerGroupWithRecordsAndOpensTheFirstGroupsList() throws Exception {
        JSONObject result = Runs.run(PC, "{}");

        // Only one group has records here, so exactly one item is drawn; its key is the panel
        // prefix followed by the group name.
        assertEquals(java.util.List.of("itempanelap联系信息"), result.getJSONObject("view").getJSONObject("flexpanelrelateinfo").getJSONArray("items").stream()
                .map(item -> ((JSONObject) item).getString("key")).collect(java.util.stream.Collectors.toList()));
        // The first group's label is coloured with the theme colour, marking it as the group whose
        // list is open.
        assertEquals("themeColor", result.getJSONObject("view").getJSONObject("联系信息").get("foreColor"));
        JSONObject list = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("hspm_changerecordlist", list.get("formId"));
        assertEquals("mainpagepanel", list.get("targetKey"));
        assertEquals("[\"hrpi_percontact\"]", list.getJSONObject("customParams").getString("entityNames"));
        // The embedded list receives the group's entity names and the person as a filter value.
        assertEquals(1001L, list.getJSONObject("customParams").getJSONObject("values").getLongValue("person"));
    }

    @Test
    void pageWithoutTheGroupConfigThrows() {
        // A parent page cache with only a person id and no group config makes the page throw with
        // this message.
        KDBizException thrown = assertThrows(KDBizException.class, () -> Runs.run(PC, "{\"parent\": {\"form\": \"hspm_ermanfile\", \"pageCache\": {\"personId\": \"1001\"}}}"));
        assertEquals("not infoGroupConfig param", thrown.getMessage());
    }

    @Test
    void listShowsTheRecordsNewestFirstAndOpensTheClickedOnesDetail() throws Exception {
        // Three viewdetail operations run: with no row clicked, after clicking a plain column of
        // row 1, and after clicking the operation column of row 0.
        JSONObject result = Runs.run("{" + DATA + ", \"form\": \"hspm_changerecordlist\", \"status\": \"VIEW\","
                + "\"plugins\": [\"kd.hr.hspm.formplugin.web.employee.updaterecord.ChangeRecordListPlugin\"],"
                + "\"customParams\": {\"entityNames\": [\"hrpi_percontact\"], \"values\": {\"person\": 1001}},"
                + "\"actions\": [{\"operate\": \"viewdetail\"}, {\"cellClick\": \"entryentity\", \"row\": 1, \"field\": \"modifier\"},"
                + "{\"operate\": \"viewdetail\"}, {\"cellClick\": \"entryentity\", \"row\": 0, \"field\": \"operationcolumnap\"}, {\"operate\": \"viewdetail\"}]}");

        JSONObject rows = result.getJSONObject("model");
        // Rows are ordered newest first, which puts the record with operatetype "1" above the one
        // with "0".
        assertEquals("1", rows.getJSONArray("entryentity").getJSONObject(0).get("operatetype"));
        assertEquals("0", rows.getJSONArray("entryentity").getJSONObject(1).get("operatetype"));
        // Exactly one detail form is expected from the three viewdetail operations.
        assertEquals(1, result.getJSONArray("forms").size());
        JSONObject data = result.getJSONArray("forms").getJSONObject(0).getJSONObject("customParams").getJSONObject("data");
        assertEquals("V0002", data.get("hisversion"));
        JSONObject change = data.getJSONArray("value").getJSONObject(0);
        assertEquals(1, data.getJSONArray("value").size());
        // The detail data carries the record's history version and its single changed field with
        // the before and after values.
        assertEquals("电话: 13800000001 -> 13900000002", change.get("fieldName") + ": " + change.get("beforeValue") + " -> " + change.get("afterValue"));
    }

    @Test
    void detailSplitsTextAndPictureRowsAndAPictureCellOpensItsAttachment() throws Exception {
        // Three changes are given, one each of TEXT, ATTACHMENT and PICTURE; then the name cell
        // and the after-value cell of the first picture row are clicked.
        JSONObject result = Runs.run("{\"form\": \"hspm_changerecorddetail\", \"status\": \"VIEW\","
                + "\"plugins\": [\"kd.hr.hspm.formplugin.web.employee.updaterecord.ChangeRecordDetailPlugin\"],"
                + "\"customParams\": {\"data\": {\"entityName\": \"hrpi_percontact\", \"value\": ["
                + "{\"fieldName\": \"电话\", \"fieldType\": \"TEXT\", \"beforeValue\": \"A\", \"afterValue\": \"B\"},"
                + "{\"fieldName\": \"附件\", \"fieldType\": \"ATTACHMENT\", \"afterValue\": \"f/a.pdf\"},"
                + "{\"fieldName\": \"头像\", \"fieldType\": \"PICTURE\", \"beforeValue\": \"img/old.png\", \"afterValue\": \"img/new.png\"}]}},"
                + "\"actions\": [{\"cellClick\": \"entryentity2\", \"row\": 0, \"field\": \"fieldname2\"},"
                + "{\"cellClick\": \"entryentity2\", \"row\": 0, \"field\": \"aftervalue2\"}]}");

        // Text rows go to entryentity and picture rows to entryentity2, which shows only the file
        // name without its folder; the attachment row appears in neither.
        assertEquals("[{\"fieldname\":\"电话\",\"beforevalue\":\"A\",\"aftervalue\":\"B\"}]", result.getJSONObject("model").getString("entryentity"));
        assertEquals("[{\"fieldname2\":\"头像\",\"beforevalue2\":\"old.png\",\"aftervalue2\":\"new.png\"}]",
                result.getJSONObject("model").getString("entryentity2"));
        // Only the after-value click opens a form, and it passes the full picture path on.
        assertEquals(1, result.getJSONArray("forms").size());
        JSONObject attach = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("hspm_changerecord_attach", attach.get("formId"));
        assertEquals("img/new.png", attach.getJSONObject("customParams").getJSONObject("data").get("value"));
    }

    @Test
    void attachmentFormShowsThePictureInItsPanel() throws Exception {
        JSONObject result = Runs.run("{\"form\": \"hspm_changerecord_attach\", \"status\": \"VIEW\","
                + "\"plugins\": [\"kd.hr.hspm.formplugin.web.employee.updaterecord.ChangeRecordAttachmentShowPlugin\"],"
                + "\"customParams\": {\"data\": {\"value\": \"img/new.png\", \"entityName\": \"hrpi_percontact\"}}}");

        // The panel's first file takes its name from the last path segment and previews the full
        // path.
        JSONObject file = result.getJSONObject("view").getJSONObject("attachmentpanelap").getJSONArray("v").getJSONObject(0);
        assertEquals("new.png", file.get("name"));
        assertEquals("img/new.png", file.get("previewurl"));
        // No messages means the picture was shown without complaint.
        assertTrue(result.getJSONArray("messages").isEmpty());
    }
}
