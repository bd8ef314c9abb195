/*
 * Opens each person card plug-in through ElyCards.open with a group spec and checks the label
 * texts drawn, in document order, along with messages, store deletions, the lock log and the
 * dialogs opened. The certificate tests follow the delete path: clicking a "del:entity:pk" label,
 * taking a lock, confirming, then checks that refuse a major certificate, a pending-major one, one
 * locked by another user, and a record of another person. The other tests check each card's field
 * layout, newest-first order, the tags on active or primary rows, and the dialog a click opens.
 */
package kd.hr.hspm.formplugin.web.employee.cardview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** The PC small and time-axis cards of a person, run through the host runner. */
class ElyCardsTest {
    /**
     * The group name comes before "=", then entity:field:type:displayname per field; the first
     * field makes ElyCards name the dialog hspm_percre_dg.
     */
    static final String PERCRE = "证件=hrpi_percre:credentialstype:basedata:证件类型,hrpi_percre:ismajor:boolean:主证件,hrpi_percre:number:text:证件号码";

    /**
     * Empty strings mean no overrides, because ElyCards wraps data and extra in braces and actions
     * in brackets.
     */
    static JSONObject certificates(String data, String extra, String actions) throws Exception {
        return ElyCards.open("PercreElyCardPlugin", "hrpi_percre", PERCRE, data, extra, actions);
    }

    /**
     * The key of a card's delete label is "del:", the entity, then the record pk.
     */
    static String click(long pk) {
        return "{\"click\": \"del:hrpi_percre:" + pk + "\"}";
    }

    /**
     * Two actions in order: the click, then the answer to its confirm.
     */
    static String deleteYes(long pk) {
        return click(pk) + ", {\"confirm\": \"Yes\"}";
    }

    @Test
    void certificatesShowTheMajorFirstWithItsTagAndRefuseToDeleteIt() throws Exception {
        JSONObject result = certificates("", "", "{\"click\": \"del:hrpi_percre:5001\"}");

        // The major certificate is drawn first with its tag; the other card has an empty label in
        // the tag's place.
        assertEquals(List.of("身份证", "主证件", "证件号码：", "440300199001011234", "删除", "护照", "", "证件号码：", "E1234", "删除"),
                ElyCards.texts(result));
        assertEquals("[{\"error\":\"主证件不可删除。\"}]", result.getString("messages"));
        assertTrue(result.getJSONObject("store").getJSONObject("deleted").isEmpty());
        // Even a refused delete takes a do_edit lock on the card's pk and then releases it, so
        // exactly two log lines appear.
        assertEquals(2, result.getJSONArray("log").size());
        assertTrue(result.getJSONArray("log").getString(0).endsWith("locks hspm_elycard 5001 do_edit"));
        assertTrue(result.getJSONArray("log").getString(1).endsWith("releases its locks"));
    }

    @Test
    void aCertificatePendingAsMajorIsRefusedAndAnotherIsDeletedAfterAYes() throws Exception {
        // unableDelete in the page cache lists 5002 as a pending major certificate.
        String pending = "\"pageCache\": {\"unableDelete\": \"5002\"}";
        assertEquals("[{\"error\":\"待生效的主证件不可删除。\"}]", certificates("", pending, click(5002)).getString("messages"));

        // The new row is stored as not major.
        String rows = "\"hrpi_percre\": [{\"id\": 3000000005003, \"person\": 1001, \"credentialstype\": 1020, \"ismajor\": false, "
                + "\"iscurrentversion\": true, \"datastatus\": \"1\", \"createtime\": \"2021-01-01\"}]";
        // The parent's "g-entrycache" key uses the group name "g" that ElyCards sets; its pending
        // change sets ismajor to true, so the value is escaped JSON inside JSON.
        String cached = "\"parent\": {\"form\": \"hspm_elycard\", \"pageCache\": {\"g-entrycache\": \"[{\\\"dataid\\\": 3000000005003, \\\"entityName\\\": \\\"hrpi_percre\\\", "
                + "\\\"fieldname\\\": \\\"ismajor\\\", \\\"fieldtype\\\": \\\"boolean\\\", \\\"newvalue\\\": \\\"true\\\"}]\"}}";
        JSONObject changing = certificates(rows, cached, click(3000000005003L));
        assertEquals("[{\"error\":\"待生效的主证件不可删除。\"}]", changing.getString("messages"));
        // the pending value is laid over the card too
        assertEquals(List.of("护照", "主证件", "删除"), ElyCards.texts(changing));

        // After Yes, 5002 is deleted and the card list is redrawn without it.
        JSONObject deleted = certificates("", "", deleteYes(5002));
        assertEquals(5002, deleted.getJSONObject("store").getJSONObject("deleted").getJSONArray("hrpi_percre").getJSONObject(0).get("id"));
        assertEquals(List.of("身份证", "主证件", "证件号码：", "440300199001011234", "删除"), ElyCards.texts(deleted));
    }

    @Test
    void deleteNeedsAFreeLockAYesAndACardOfThePage() throws Exception {
        // A mutex row held by another user for pk 5002 makes the click fail with the lock message.
        JSONObject locked = certificates("\"mutex\": [{\"id\": 1, \"form\": \"hspm_elycard\", \"pk\": \"5002\", \"op\": \"do_edit\", \"user\": \"王五\"}]",
                "", click(5002));
        assertEquals("[{\"error\":\"The record is locked by 王五.\"}]", locked.getString("messages"));

        // Answering No deletes nothing, but the lock is still released.
        JSONObject declined = certificates("", "", "{\"click\": \"del:hrpi_percre:5002\"}, {\"confirm\": \"No\"}");
        assertTrue(declined.getJSONObject("store").getJSONObject("deleted").isEmpty());
        assertTrue(declined.getJSONArray("log").getString(1).endsWith("releases its locks"));

        // Row 5009 belongs to person 1002, not the page's person 1001, so its delete is refused.
        JSONObject forged = certificates("\"hrpi_percre\": [{\"id\": 5009, \"person\": 1002, \"ismajor\": false, \"iscurrentversion\": true}]", "",
                deleteYes(5009));
        assertTrue(forged.getString("messages").contains("非法删除"));
        assertTrue(forged.getJSONObject("store").getJSONObject("deleted").isEmpty());
    }

    @Test
    void contactsShowFamilyWithTheirRelationshipAndEmergencyContactsUnderTheGroupName() throws Exception {
        // Two groups separated by ";"; the test selects the emergency tab and clicks the card
        // 6101.
        JSONObject result = ElyCards.open("ContactElyCardPlugin", "hrpi_familymemb",
                "家庭成员=hrpi_familymemb:name:text:姓名,hrpi_familymemb:familymembship:basedata:关系,hrpi_familymemb:mobilephone:text:手机;"
                        + "紧急联系人=hrpi_emrgcontact:emrgname:text:姓名,hrpi_emrgcontact:emrgphone:text:电话", "",
                "", "{\"selectTab\": \"familymembcontentflextab\", \"page\": \"紧急联系人\"}, {\"click\": \"cflext6101\"}");

        // A family member's name is drawn with the relationship in parentheses.
        assertEquals(List.of("家庭成员", "姓名：", "Li (Mother)", "手机：", "13900000001", "删除", "紧急联系人", "姓名：", "Wang", "电话：", "13800000002", "删除"),
                ElyCards.texts(result));
        // the detail dialog gets the fields of the current tab's group only
        JSONObject dialog = result.getJSONArray("forms").getJSONObject(0);
        // The dialog is named from the first field of the tab's group and its params list that
        // group alone.
        assertEquals("hspm_emrgcontact_dg [紧急联系人]", dialog.get("formId") + " "
                + JSONObject.parseObject(dialog.getJSONObject("customParams").getString("params")).getJSONArray("groups").stream()
                .map(group -> ((JSONObject) group).get("gname")).toList());
    }

    @Test
    void infoCardsListNewestFirstAndOpenTheirDialogs() throws Exception {
        // mbaritemap is the toolbar add item; clicking it opens the dialog for a new record.
        JSONObject address = ElyCards.open("PerAddressElyCardPlugin", "hrpi_peraddress",
                "地址=hrpi_peraddress:addresstype:text:类型,hrpi_peraddress:addressinfo:text:地址", "", "", "{\"click\": \"mbaritemap\"}");
        // Newest first; the address type is drawn as the card title.
        assertEquals(List.of("现居住地址", "地址：", "广州天河", "删除", "家庭地址", "地址：", "深圳南山", "删除"), ElyCards.texts(address));
        JSONObject add = address.getJSONArray("forms").getJSONObject(0);
        assertEquals("hspm_peraddress_dg ADDNEW cus_addnew", add.get("formId") + " " + add.get("status") + " " + add.getJSONObject("customParams").get("cus_status"));

        JSONObject hobby = ElyCards.open("PerHobbyElyCardPlugin", "hrpi_perhobby", "兴趣爱好=hrpi_perhobby:interest:text:兴趣,hrpi_perhobby:hobby:text:爱好", "", "",
                "{\"click\": \"cflext6301\"}");
        assertEquals(List.of("兴趣爱好", "兴趣：", "音乐", "爱好：", "钢琴", "删除"), ElyCards.texts(hobby));
        JSONObject edit = hobby.getJSONArray("forms").getJSONObject(0).getJSONObject("customParams");
        // Clicking card cflext6301 opens the edit dialog with that record's pk.
        assertEquals("6301 cus_edit", edit.get("pkid") + " " + edit.get("cus_status"));

        assertEquals(List.of("英语", "等级：", "熟练", "删除"), ElyCards.texts(ElyCards.open("LanguageSkillsElyCardPlugin", "hrpi_languageskills",
                "语言=hrpi_languageskills:language:basedata:语种,hrpi_languageskills:grade:text:等级", "", "", "")));
        assertEquals(List.of("Java", "熟练度：", "精通", "删除"), ElyCards.texts(ElyCards.open("RsmprosklElyCardPlugin", "hrpi_rsmproskl",
                "技能=hrpi_rsmproskl:name:text:技能,hrpi_rsmproskl:familiarityid:text:熟练度", "", "", "")));

        JSONObject fertility = ElyCards.open("FertilityInfoElyCardPlugin", "hrpi_fertilityinfo",
                "生育信息=hrpi_fertilityinfo:birthday:date:生育日期,hrpi_fertilityinfo:procreatmode:combo:生育方式", "", "", "");
        // Two fertility rows, the later birth date first, each titled with the group name.
        assertEquals(List.of("生育信息", "生育日期：", "2022-03-01", "生育方式：", "顺产", "删除", "生育信息", "生育日期：", "2019-05-01", "生育方式：", "剖腹产", "删除"),
                ElyCards.texts(fertility));
    }

    @Test
    void workPlacesAreReadOnlyAndTagOnlyTheActiveOne() throws Exception {
        JSONObject result = ElyCards.open("WorkPlaceElyCardPlugin", "hrpi_baselocation",
                "工作地=hrpi_baselocation:location:text:工作地,hrpi_baselocation:businessstatus:combo:状态,hrpi_baselocation:enddate:date:结束", "", "", "");

        // Only the active location shows the status text; the other shows an empty tag.
        assertEquals(List.of("广州", "生效中", "结束：", "9999-12-31", "深圳", "", "结束：", "2021-12-31"), ElyCards.texts(result));
        // The toolbar is hidden, so no record can be added.
        assertEquals(false, result.getJSONObject("view").getJSONObject("mtoolbarap").get("visible"));
    }

    @Test
    void timeAxisCardsListNewestFirstAndTitleAPostByItsType() throws Exception {
        JSONObject jobs = ElyCards.open("EmpJobRelElyCardPlugin", "hrpi_empjobrel",
                "任职经历=hrpi_empjobrel:job:basedata:职位,hrpi_empjobrel:startdate:date:开始,hrpi_empjobrel:enddate:date:结束", "", "", "");
        // An open-ended job shows "至今" in place of an end date; each title is followed by the job.
        assertEquals(List.of("2021-01-01 ~ 至今", "高级工程师", "2018-01-01 ~ 2020-12-31", "工程师"), ElyCards.texts(jobs));

        JSONObject posts = ElyCards.open("EmpPosoRgRelElyCardPlugin", "hrpi_empposorgrel", "任职=hrpi_empposorgrel:company:basedata:公司,"
                + "hrpi_empposorgrel:adminorg:basedata:部门,hrpi_empposorgrel:position:basedata:岗位,hrpi_empposorgrel:stdposition:basedata:标准岗位,"
                + "hrpi_empposorgrel:job:basedata:职位,hrpi_empposorgrel:isprimary:combo:主任职,hrpi_empposorgrel:startdate:date:开始,hrpi_empposorgrel:enddate:date:结束", "", "", "");
        // type 1 keeps the position, type 0 the standard position; only the primary one is tagged
        assertEquals(List.of("2021-01-01 ~ 至今", "总公司", "研发部", "开发岗", "主任职", "2019-01-01 ~ 2020-12-31", "总公司", "研发部", "标准开发岗", ""),
                ElyCards.texts(posts));
    }
}
