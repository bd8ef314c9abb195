/*
 * Exercises the person revision workspace by running JSON scripts through Runs.run on the
 * workspace example file and checking the JSON result: the forms opened into the page, the states
 * of view controls, the page cache and the messages. Each test is a separate run. A script may
 * carry customParams naming the person whose trial period is revised, and a pageCache that seeds
 * cached values such as the editing flag. Its actions are replayed as listed, with a confirm
 * action answering the prompt raised before it. changeSelect builds the event the version list
 * raises, and shownPks lists the pk of every form opened during the run.
 */
package kd.hr.hspm.formplugin.web.revise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** The revision workspace (hspm_personrevise), run through the host runner on a person's trial period. */
class PersonRevisePluginTest {
    static final Path WORKSPACE = Path.of("examples/revise-workspace.json");

    /**
     * The event args are a JSON string nested inside the action, so their quotes are escaped
     * twice; for hisId 7002 the args read {"id": 7002}.
     */
    static String changeSelect(long hisId) {
        return "{\"customEvent\": \"customcontrolap\", \"eventName\": \"changeselect\", \"eventArgs\": \"{\\\"id\\\": " + hisId + "}\"}";
    }

    /**
     * Collects the pkId of every opened form in array order, so a switch that opened nothing
     * leaves only the initial 7001.
     */
    static List<Object> shownPks(JSONObject result) {
        return result.getJSONArray("forms").stream().map(form -> ((JSONObject) form).get("pkId")).collect(Collectors.toList());
    }

    @Test
    void opensTheLatestVersionAndListsTheVersionsThatAreNotDeleted() throws Exception {
        // An empty action list checks only what the page does when it opens.
        JSONObject result = Runs.run(WORKSPACE, "{\"actions\": []}");

        JSONObject form = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("hspm_revtrialperiod", form.get("formId"));
        assertEquals("VIEW", form.getString("status"));
        assertEquals(7001L, form.getLongValue("pkId"));
        assertEquals("revise_info", form.get("targetKey"));
        JSONObject data = result.getJSONObject("view").getJSONObject("customcontrolap").getJSONObject("data");
        // selectedHisId is compared as a string, while the ids in the list are numbers.
        assertEquals("7001", data.get("selectedHisId"));
        // The example data also holds 7003 as a deleted version (see aDeletedVersionIsNotOpened),
        // so a list of only 7001 and 7002 shows that deleted versions are left out.
        assertEquals(List.of(7001, 7002), data.getJSONArray("list").stream().map(item -> ((JSONObject) item).get("id")).collect(Collectors.toList()));
        assertEquals(false, result.getJSONObject("view").getJSONObject("nodataflex").get("visible"));
    }

    @Test
    void personWithoutDataSeesTheNoDataPanelAndANewRecord() throws Exception {
        // The params point at person 1002, who has no trial period, so the no-data panel is shown
        // and its labels are built from groupname.
        JSONObject result = Runs.run(WORKSPACE, "{\"customParams\": {\"entityname\": \"hrpi_trialperiod\", \"reviseentityname\": \"hspm_revtrialperiod\","
                + "\"groupname\": \"试用期\", \"employeeid\": 2002, \"personid\": 1002}, \"actions\": []}");

        assertEquals(true, result.getJSONObject("view").getJSONObject("nodataflex").get("visible"));
        assertEquals("暂无试用期", result.getJSONObject("view").getJSONObject("nodataleftlabelap").get("text"));
        assertEquals("新增试用期", result.getJSONObject("view").getJSONObject("newbolabel").get("text"));
        JSONObject form = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("ADDNEW", form.getString("status"));
        // formSource carries the value the page sets on the record opened for adding from the
        // no-data panel.
        assertEquals("nodatanewbo", form.getJSONObject("customParams").get("formSource"));
    }

    @Test
    void switchingVersionOpensItAtOnceOrAfterAYesWhileEditing() throws Exception {
        JSONObject direct = Runs.run(WORKSPACE, "{\"actions\": [" + changeSelect(7002) + "]}");
        assertEquals(List.of(7001, 7002), shownPks(direct));

        // Shared prefix for both runs below: the cache marks the page as editing, a switch to 7002
        // is raised, and each run appends its own answer to the confirm.
        String editing = "{\"pageCache\": {\"isediting\": \"1\"}, \"actions\": [" + changeSelect(7002) + ", {\"confirm\": \"";
        JSONObject no = Runs.run(WORKSPACE, editing + "No\"}]}");
        assertTrue(no.getString("messages").contains("检测到您正在编辑中，是否切换？"));
        // Answering No opens nothing beyond 7001 and keeps the editing flag in the cache.
        assertEquals(List.of(7001), shownPks(no));
        assertEquals("1", no.getJSONObject("pageCache").get("isediting"));

        JSONObject yes = Runs.run(WORKSPACE, editing + "Yes\"}]}");
        assertEquals(List.of(7001, 7002), shownPks(yes));
        // Answering Yes clears the editing flag and moves the selection to 7002.
        assertEquals(null, yes.getJSONObject("pageCache").get("isediting"));
        assertEquals("7002", yes.getJSONObject("view").getJSONObject("customcontrolap").getJSONObject("data").get("selectedHisId"));
    }

    @Test
    void aDeletedVersionIsNotOpened() throws Exception {
        // 7003 is a deleted version, so the switch yields the not-found error and no form opens
        // beyond 7001.
        JSONObject result = Runs.run(WORKSPACE, "{\"actions\": [" + changeSelect(7003) + "]}");

        assertEquals("[{\"error\":\"数据不存在或已被删除，请刷新页面。\"}]", result.getString("messages"));
        assertEquals(List.of(7001), shownPks(result));
    }

    @Test
    void noticeIsRefusedWhileEditingAndSentOtherwise() throws Exception {
        // With the editing flag set, the notice operation is cancelled with the unsaved-changes
        // error; the second run, without the flag, sends the notice.
        JSONObject editing = Runs.run(WORKSPACE, "{\"pageCache\": {\"isediting\": \"1\"}, \"actions\": [{\"operate\": \"reviseendandnotice\"}]}");
        assertEquals("[{\"error\":\"检测到还有更改内容未保存，请先保存。\"}]", editing.getString("messages"));
        assertEquals(true, editing.getJSONArray("operations").getJSONObject(0).get("cancelled"));

        JSONObject sent = Runs.run(WORKSPACE, "{\"actions\": [{\"operate\": \"reviseendandnotice\"}]}");
        assertEquals("[{\"success\":\"消息发送成功\"}]", sent.getString("messages"));
    }

    @Test
    void closingRefreshesTheParent() throws Exception {
        // A close action closes the page and marks the parent page as refreshed.
        JSONObject result = Runs.run(WORKSPACE, "{\"actions\": [{\"close\": true}]}");

        assertEquals(true, result.get("closed"));
        assertEquals(true, result.getJSONObject("parent").get("refreshed"));
    }
}
