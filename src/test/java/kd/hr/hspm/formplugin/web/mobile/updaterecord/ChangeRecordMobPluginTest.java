/*
 * Shows a person's change records on the mobile form by reusing the pc change-record example file.
 * mobile reads that file's parent, sets personId in the parent's page cache and reruns with the
 * mobile form and plug-in, so the person shown depends on that cache entry. The tests check one
 * tab per group that has records, with the first tab's cards, and the no-data panel for a person
 * without records.
 */
package kd.hr.hspm.formplugin.web.mobile.updaterecord;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** Change records on mobile, run through the host runner. */
class ChangeRecordMobPluginTest {
    static final Path PC = Path.of("examples/changerecord-pc.json");

    static JSONObject mobile(String personId) throws Exception {
        JSONObject parent = JSON.parseObject(Files.readString(PC)).getJSONObject("parent");
        parent.getJSONObject("pageCache").put("personId", personId);
        return Runs.run(PC, "{\"form\": \"hspm_changerecordmob\", \"parent\": " + parent
                + ", \"plugins\": [\"kd.hr.hspm.formplugin.web.mobile.updaterecord.ChangeRecordMobPlugin\"]}");
    }

    @Test
    void tabPerGroupWithRecordsAndTheFirstTabsCards() throws Exception {
        JSONObject view = mobile("1001").getJSONObject("view");

        // The tab bar is the first item of changecontent; only one group has records, so there is
        // one tab, and it is also the selected one.
        JSONArray tabs = view.getJSONObject("changecontent").getJSONArray("items").getJSONObject(0).getJSONArray("items");
        assertEquals(1, tabs.size());
        assertEquals("联系信息", tabs.getJSONObject(0).get("name"));
        assertEquals("联系信息", view.getJSONObject("changeTabap").get("selected"));
        JSONArray cards = view.getJSONObject("联系信息").getJSONArray("items");
        assertEquals(2, cards.size());
        JSONArray title = cards.getJSONObject(0).getJSONArray("items").getJSONObject(0).getJSONArray("items");
        assertEquals("变更", title.getJSONObject(0).get("name"));
        // A card's second item holds its change rows; the first row's first label is the field
        // name and the second the old and new values.
        JSONArray change = cards.getJSONObject(0).getJSONArray("items").getJSONObject(1).getJSONArray("items").getJSONObject(0).getJSONArray("items");
        assertEquals("电话 13800000001 → 13900000002", change.getJSONObject(0).get("name") + " " + change.getJSONObject(1).get("name"));
    }

    @Test
    void personWithoutRecordsSeesTheNoDataPanel() throws Exception {
        JSONObject view = mobile("1002").getJSONObject("view");

        assertEquals("暂无数据", view.getJSONObject("changecontent").getJSONArray("items").getJSONObject(0).get("name"));
        // Without records no tab control is drawn at all.
        assertEquals(null, view.get("changeTabap"));
    }
}
