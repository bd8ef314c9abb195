/*
 * Opens the reporting-relation card through Cards on the example data and checks the drawn labels,
 * tips, messages and opened dialogs. relations fixes the entity, the superior field and the
 * person, employee and depemp params. Each test varies the file status, the permission items held
 * and the action script. Clicks name buttons by key: page, action, report type and relation id, as
 * in hspm_empsuprel_dv_shamedit_1020_7002, which opens pkid 7002 with report type 1020.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.cardview;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** The reporting relations of a post, grouped by report type, run through the host runner. */
class EmpSupRelCardPluginTest {
    /**
     * fileStatus is spliced in as raw JSON members after the fixed ones.
     */
    static JSONObject relations(String fileStatus, List<String> perms, String actions) throws Exception {
        return Cards.open("EmpSupRelCardPlugin", "hrpi_empsuprel", "superior:basedata:汇报上级",
                "\"person\": 1001, \"employee\": " + Cards.EMPLOYEE + ", \"depemp\": 500, " + fileStatus, perms, "", actions);
    }

    @Test
    void anActiveFileShowsTheValidRelationsByTypeDirectSuperiorsFirstWithTheButtonsTheUserMayUse() throws Exception {
        JSONObject result = relations("\"filebusinessstatus\": \"1\"", List.of("4715a0df000000ac", "478a0bf52d33ab17"), "");

        // Each type heading is followed by its buttons, then the superior's name, number,
        // department, post (or "-" when absent) and the period, with an open end shown as 至今.
        assertEquals(List.of("直接上级", "修改", "|", "删除", "王经理", "E002", "研发部", "架构师", "2020-01-01~至今",
                "项目上级", "修改", "|", "删除", "赵总监", "E003", "研发部", "-", "2022-01-01~至今",
                "虚线上级", "修改", "|", "删除", "赵总监", "E003", "研发部", "-", "2021-01-01~至今"), Cards.texts(result));
        // The image card's tip joins the name and the number with two spaces.
        assertEquals("王经理  E002", Cards.control(result, "superiorimagecard0").getJSONObject("ctlTips").get("title"));

        // Holding only the second item, the first heading's buttons shrink to the delete label.
        assertEquals(List.of("直接上级", "删除"), Cards.texts(relations("\"filebusinessstatus\": \"1\"", List.of("478a0bf52d33ab17"), "")).subList(0, 2));
    }

    @Test
    void aFileNoLongerActiveShowsTheRelationsOfItsEndDateWithoutButtons() throws Exception {
        // An inactive file is read as of its end date 2020-06-30, so the dotted-line relation
        // ending 2020-12-31 still shows; no buttons are drawn and add is hidden.
        JSONObject result = relations("\"filebusinessstatus\": \"0\", \"fileenddate\": \"2020-06-30\"", List.of("4715a0df000000ac"), "");

        assertEquals(List.of("直接上级", "王经理", "E002", "研发部", "架构师", "2020-01-01~至今", "虚线上级", "王经理", "E002", "-", "架构师",
                "2019-01-01~2020-12-31"), Cards.texts(result));
        assertEquals(false, result.getJSONObject("view").getJSONObject("button_add").get("visible"));
    }

    @Test
    void deleteRemovesTheWholeTypeThroughTheWorkRoleServiceAndItCanNoLongerBeEdited() throws Exception {
        // Deletes type 1010 and confirms, then tries to edit the deleted 7001 and the remaining
        // 7002.
        JSONObject result = relations("\"filebusinessstatus\": \"1\"", List.of("4715a0df000000ac", "478a0bf52d33ab17"),
                "{\"click\": \"hspm_empsuprel_dv_shamdel_1010_7001\"}, {\"confirm\": \"Yes\"}, {\"click\": \"hspm_empsuprel_dv_shamedit_1010_7001\"},"
                        + "{\"click\": \"hspm_empsuprel_dv_shamedit_1020_7002\"}");

        assertEquals(7001, Cards.deleted(result, "hrpi_empsuprel").getJSONObject(0).get("id"));
        // With the direct superiors gone, the project superiors head the card.
        assertEquals("项目上级", Cards.texts(result).get(0));
        assertEquals(List.of("confirm", "success", "error"), PersonCardsTest.kinds(result));
        // The third message is the refusal to edit 7001, which is no longer valid.
        assertEquals("该汇报关系已失效,不允许修改。", result.getJSONArray("messages").getJSONObject(2).get("error"));
        JSONObject dialog = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("hspm_empsuprel_dg 7002 1020 hspm_erfilequery", dialog.get("formId") + " " + dialog.getJSONObject("customParams").get("pkid") + " "
                + dialog.getJSONObject("customParams").get("reporttype") + " " + dialog.getJSONObject("customParams").get("customHREntityNumber"));
    }

    @Test
    void aDeleteTheServiceRefusesIsReportedAsAnError() throws Exception {
        String delete = "{\"click\": \"hspm_empsuprel_dv_shamdel_1010_7001\"}";
        // Two delete clicks on the same relation both prompt. The first Yes succeeds, and the
        // second is refused by the service and reported as an error.
        JSONObject result = relations("\"filebusinessstatus\": \"1\"", List.of("478a0bf52d33ab17"),
                delete + ", " + delete + ", {\"confirm\": \"Yes\"}, {\"confirm\": \"Yes\"}");

        assertEquals(List.of("confirm", "confirm", "success", "error"), PersonCardsTest.kinds(result));
    }

    @Test
    void theExpireLabelOpensTheDialogOfTheRelationToExpireIt() throws Exception {
        // With this item held, the card draws an expire label, and clicking it opens the 7002
        // dialog with the cus_expire status.
        JSONObject result = relations("\"filebusinessstatus\": \"1\"", List.of("0=KX5+RE6N4X"), "{\"click\": \"hspm_empsuprel_dv_shamexpire_1020_7002\"}");

        assertEquals(List.of("直接上级", "失效"), Cards.texts(result).subList(0, 2));
        JSONObject params = result.getJSONArray("forms").getJSONObject(0).getJSONObject("customParams");
        assertEquals("7002 1020 cus_expire", params.get("pkid") + " " + params.get("reporttype") + " " + params.get("cus_status"));
    }
}
