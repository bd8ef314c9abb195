/*
 * Runs the card plugins for a person's emergency contacts, family members and fertility through
 * Cards, checking drawn texts, store changes, messages and the run log. contacts fixes the
 * emergency-contact entity, its fields and EDIT_DELETE. kinds reduces each message to its first
 * key, so a run's prompts, successes and errors compare as a sequence; EmpSupRelCardPluginTest
 * uses it too.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.cardview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** The cards of a person's emergency contacts, family members and fertility, run through the host runner. */
class PersonCardsTest {
    /**
     * Runs holding only the first item are refused deletion, as in
     * deleteNeedsThePermissionAFreeLockAndAYes.
     */
    static final List<String> EDIT_DELETE = List.of("4715a0df000000ac", "478a0bf52d33ab17");

    static JSONObject contacts(String data, String actions) throws Exception {
        return Cards.open("EmrgContactCardPlugin", "hrpi_emrgcontact", "emrgphone:text:联系电话,emrgname:text:姓名", "\"person\": 1001",
                EDIT_DELETE, data, actions);
    }

    @Test
    void emergencyContactsAreNumberedCardsAndADeletedOneIsGoneFromStoreAndPage() throws Exception {
        // Cards are numbered from 1. A contact's name and relationship are drawn together as one
        // label, as in 张三(配偶), while the second contact shows a plain name line.
        assertEquals(List.of("紧急联系人1", "修改", "|", "删除", "联系电话：13800000001", "张三(配偶)",
                "紧急联系人2", "修改", "|", "删除", "联系电话：13800000002", "姓名：王五"), Cards.texts(contacts("", "")));

        JSONObject deleted = contacts("", "{\"click\": \"hspm_emrgcontact_dv_shamdel_2001\"}, {\"confirm\": \"Yes\"}");

        // After 2001 is deleted, the remaining contact is renumbered 1.
        assertEquals(List.of("紧急联系人1", "修改", "|", "删除", "联系电话：13800000002", "姓名：王五"), Cards.texts(deleted));
        assertEquals(2001, Cards.deleted(deleted, "hrpi_emrgcontact").getJSONObject(0).get("id"));
        assertEquals("[{\"confirm\":\"删除选中的记录后将无法恢复,确定删除？\",\"callBackId\":\"hspm_emrgcontact_dv_shamdel_2001\"},{\"success\":\"删除成功\"}]",
                deleted.getString("messages"));
        // The delete also inserts a change record naming the entity, boid, person and change type.
        JSONObject change = deleted.getJSONObject("store").getJSONObject("inserted").getJSONArray("hpfs_chgrecord").getJSONObject(0);
        assertEquals("hrpi_emrgcontact 2001 1001 delete", change.get("entity") + " " + change.get("boid") + " " + change.get("person") + " " + change.get("changetype"));
    }

    @Test
    void familyMembersShowTheRelationshipAndADashForAnEmptyPhone() throws Exception {
        JSONObject result = Cards.open("FamilyMemberCardPlugin", "hrpi_familymemb", "familymembship:basedata:关系,name:text:姓名,mobilephone:text:手机",
                "\"person\": 1001", EDIT_DELETE, "", "");

        // The relationship follows the name in parentheses after a space. A member with no
        // relationship gets a name line instead, and an empty phone shows as "-".
        assertEquals(List.of("家庭成员1", "修改", "|", "删除", "李大 (父亲)", "手机：13900000001", "家庭成员2", "修改", "|", "删除", "姓名：李二", "手机：-"),
                Cards.texts(result));
    }

    @Test
    void fertilityShowsTheCaptionOfTheBirthMode() throws Exception {
        JSONObject result = Cards.open("FertilityInfoCardPlugin", "hrpi_fertilityinfo",
                "childrennumber:long:子女数,procreatmode:combo:生育方式,birthday:date:生育日期", "\"person\": 1001", EDIT_DELETE, "", "");

        // The combo field shows its caption rather than a name-value line.
        assertEquals(List.of("生育信息1", "修改", "|", "删除", "子女数：1", "剖腹产", "生育日期：2019-05-01"), Cards.texts(result));
    }

    @Test
    void withoutAPersonOrInPreviewNothingIsQueriedOrOffered() throws Exception {
        // With preview set and no person, nothing is listed and the add button carries a false
        // property.
        JSONObject result = Cards.open("EmrgContactCardPlugin", "hrpi_emrgcontact", "emrgname:text:姓名", "\"preview\": \"preview\"", EDIT_DELETE, "", "");

        assertEquals(List.of("暂无数据"), Cards.texts(result));
        assertTrue(result.getJSONObject("view").getJSONObject("button_add").containsValue(false));
    }

    @Test
    void deleteNeedsThePermissionAFreeLockAndAYes() throws Exception {
        String delete = "{\"click\": \"hspm_emrgcontact_dv_shamdel_2001\"}";
        // The first prompt is answered No and deletes nothing; the second, answered Yes, deletes
        // 2001 once. The log records a lock release for each of the two answered prompts.
        JSONObject declined = contacts("", delete + ", {\"confirm\": \"No\"}, " + delete + ", {\"confirm\": \"Yes\"}");
        assertEquals(List.of("confirm", "confirm", "success"), kinds(declined));
        assertEquals(1, Cards.deleted(declined, "hrpi_emrgcontact").size());
        assertEquals(2, declined.getJSONArray("log").stream().filter(line -> line.toString().endsWith("releases its locks")).count());

        // The seeded mutex row holds a lock on record 2001 for do_edit by another user, so the
        // delete reports the lock error instead of prompting.
        JSONObject locked = contacts("\"mutex\": [{\"id\": 1, \"form\": \"hspm_emrgcontact_dv\", \"pk\": \"2001\", \"op\": \"do_edit\", \"user\": \"王五\"}]", delete);
        assertEquals("[{\"error\":\"The record is locked by 王五.\"}]", locked.getString("messages"));

        // Holding only the first item, the delete is refused and nothing is removed.
        JSONObject forbidden = Cards.open("EmrgContactCardPlugin", "hrpi_emrgcontact", "emrgname:text:姓名", "\"person\": 1001", List.of("4715a0df000000ac"),
                "", delete);
        assertEquals("[{\"error\":\"无该操作的权限，请联系管理员。\"}]", forbidden.getString("messages"));
        assertEquals(0, Cards.deleted(forbidden, "hrpi_emrgcontact").size());
    }

    static List<String> kinds(JSONObject result) {
        // Takes the first key of each message. A confirm message also carries callBackId, and the
        // tests expect confirm to come first.
        return result.getJSONArray("messages").stream().map(message -> ((JSONObject) message).keySet().iterator().next())
                .collect(java.util.stream.Collectors.toList());
    }
}
