/*
 * Checks two plugins through Runs.run. The left-tab plugin opens a list form inside a panel of the
 * tab page, and the person F7 plugin limits the selectable persons to the orgs a permission
 * grants. personF7 seeds two persons, linked through hrpi_empposorgrel to admin orgs 100 and 200,
 * and returns only the f7 section of the result.
 */
package kd.hr.hspm.formplugin.web.infoclassify.basic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** The tab page that embeds a list, and the person F7 limited by org permission. */
class InfoClassifyListEmbeddingTest {
    @Test
    void tabPageOpensItsListInThePanelWithTheParentParams() throws Exception {
        // The tab page hrpi_perhobby_tab opens the bill hrpi_perhobbylist in an hr_list form. The
        // type param changes from tab to list, and person is passed on unchanged.
        JSONObject result = Runs.run("{\"form\": \"hrpi_perhobby_tab\", \"customParams\": {\"person\": 1001, \"type\": \"tab\"},"
                + "\"plugins\": [\"kd.hr.hspm.formplugin.web.infoclassify.basic.InfoClassifyLeftTabDynamicPlugin\"]}");

        JSONObject form = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("hr_list", form.get("formId"));
        assertEquals("hrpi_perhobbylist", form.get("billFormId"));
        assertEquals("InContainer", form.get("showType"));
        assertEquals("pageimplantpanel", form.get("targetKey"));
        assertEquals("{\"person\":1001,\"type\":\"list\"}", form.getString("customParams"));
    }

    /**
     * user and orgs are spliced in as raw JSON, so orgs can be an id array or the string "all".
     * The permission item is used as given.
     */
    static JSONObject personF7(String user, String orgs) throws Exception {
        return Runs.run("{\"data\": {\"hrpi_person\": [{\"id\": 1001, \"hrpi_empposorgrel\": 4001}, {\"id\": 1002, \"hrpi_empposorgrel\": 4002}],"
                + "\"hrpi_empposorgrel\": [{\"id\": 4001, \"adminorg\": 100}, {\"id\": 4002, \"adminorg\": 200}],"
                + "\"haos_adminorghr\": [{\"id\": 100}, {\"id\": 200}]}, \"user\": " + user + ", \"app\": \"hspm\","
                + "\"permissions\": [{\"entity\": \"hrpi_personf7query\", \"item\": \"47150e89000000ac\", \"orgs\": " + orgs + "}],"
                + "\"form\": \"hrpi_perhobby\", \"plugins\": [\"kd.hr.hspm.formplugin.web.infoclassify.basic.PersonF7RoleEditPlugin\"],"
                + "\"actions\": [{\"f7\": \"person\"}]}").getJSONObject("f7");
    }

    @Test
    void personF7ListsOnlyPersonsOfAuthorisedOrgs() throws Exception {
        JSONObject limited = personF7("{\"id\": 7}", "[100]");
        // An org list produces one filter on the relation's adminorg, which leaves only 1001, the
        // person whose org is 100.
        assertEquals("[\"hrpi_empposorgrel.adminorg in [100]\"]", limited.getString("filters"));
        assertEquals("[1001]", limited.getString("rows"));

        // The value "all" adds no restriction, and a super user gets no filter even when the org
        // list is limited.
        assertEquals("[1001,1002]", personF7("{\"id\": 7}", "\"all\"").getString("rows"));
        assertEquals("[]", personF7("{\"id\": 7, \"superUser\": true}", "[100]").getString("filters"));
    }
}
