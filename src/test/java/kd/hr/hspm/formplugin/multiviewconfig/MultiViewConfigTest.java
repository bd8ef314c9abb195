/*
 * Drives the multi-view plan form and its companion pages through the host runner. Each case gives
 * a JSON spec of data, form, plugins and an ordered action list, and asserts on the returned
 * model, view, messages, opened forms and store. Actions replay in order, so a later step sees the
 * state left by earlier ones. One example is picking the file type before any group or head-field
 * action. Plan cases start from examples/multiview-plan.json or, through plan(), from
 * plan-data.json. Menu, group registration, list, preview and popup cases build their spec inline.
 */
package kd.hr.hspm.formplugin.multiviewconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runs;

/** The multi-view plan forms through the host runner, on examples/multiview-data.json. */
class MultiViewConfigTest {
    /**
     * The PLAN file already holds data, form and plugins, so the second argument to Runs.run only
     * adds or overrides actions.
     */
    private static final Path PLAN = Path.of("examples/multiview-plan.json");

    /**
     * Serialises the whole messages array, so contains() checks match any tip or error text and
     * failures print every message.
     */
    private static String messages(JSONObject out) {
        return out.getJSONArray("messages").toJSONString();
    }

    @Test
    void pickingTheFileTypeLoadsItsPresetGroupsIntoBothAreas() throws Exception {
        // With no actions, the file carries its own steps, and those load the preset groups of the
        // chosen file type into the main and side entries.
        JSONObject out = Runs.run(PLAN, "{}");
        JSONObject model = out.getJSONObject("model");
        assertEquals("101", model.getJSONArray("maingroupentity").getJSONObject(0).getString("maingroupid"));
        assertEquals(900L, model.getJSONArray("maingroupentity").getJSONObject(0).getJSONArray("maintabtextentity").getJSONObject(0).getLongValue("mainfieldnametext"));
        assertEquals("103", model.getJSONArray("sidegroupentity").getJSONObject(0).getString("sidegroupid"));
        // The root label has a group count in brackets and ends with a trailing space, which an
        // exact match must include.
        assertEquals("全部信息组(1) ", out.getJSONObject("view").getJSONObject("mainareatree").getJSONObject("root").getString("text"));
    }

    @Test
    void refusalsAtTheRootAndOnAPresetPlan() throws Exception {
        // delgroup runs with no group selected and lbladdfield with no group chosen, so both hit
        // the root-level refusals. Setting issyspreset marks the plan as preset before the save.
        JSONObject out = Runs.run(PLAN, "{\"actions\": [{\"set\": \"businesstype\", \"value\": \"2\"}, {\"set\": \"erfiletype\", \"value\": 1},"
                + "{\"click\": \"delgroup\"}, {\"click\": \"lbladdfield\"}, {\"set\": \"issyspreset\", \"value\": true}, {\"operate\": \"save\"}]}");
        String messages = messages(out);
        assertTrue(messages.contains("不能删除根节点。"), messages);
        assertTrue(messages.contains("请先选择信息组，再添加字段。"), messages);
        assertTrue(messages.contains("无法编辑系统预置的方案。"), messages);
        // The refused save writes nothing, so the store has no hspm_multiviewconfig insert.
        assertTrue(!out.getJSONObject("store").getJSONObject("inserted").containsKey("hspm_multiviewconfig"));
    }

    @Test
    void saveRefusesNoFileTypeNoHeadFieldsAndEmptyGroups() throws Exception {
        // No file type is set, so adding a group or a head row is refused before anything else.
        JSONObject refused = Runs.run(PLAN, "{\"actions\": [{\"click\": \"addgroup\"}, {\"click\": \"tabnew\"}]}");
        assertTrue(messages(refused).contains("请选择适用的档案类型。"), messages(refused));
        // The preset head entry holds a single row. Deleting row 0 and confirming leaves it empty,
        // so the save is refused for missing person-card fields.
        JSONObject noHead = Runs.run(PLAN, "{\"actions\": [{\"set\": \"businesstype\", \"value\": \"2\"}, {\"set\": \"erfiletype\", \"value\": 1},"
                + "{\"selectRows\": \"headentity\", \"rows\": [0]}, {\"click\": \"tabdelete\"}, {\"confirm\": \"OK\"}, {\"operate\": \"save\"}]}");
        assertTrue(messages(noHead).contains("请选择档案顶部的人员卡片字段。"), messages(noHead));
        // The file type and name are set, but the preset groups stay without fields.
        JSONObject saved = Runs.run(PLAN, "{\"actions\": [{\"set\": \"businesstype\", \"value\": \"2\"}, {\"set\": \"erfiletype\", \"value\": 1},"
                + "{\"set\": \"name\", \"value\": \"方案\"}, {\"operate\": \"save\"}]}");
        // groups 102 and 103 hold no field yet: the plan is refused
        assertTrue(messages(saved).contains("信息组“兴趣爱好”下至少配置一个字段。"), messages(saved));
        assertTrue(!saved.getJSONObject("store").getJSONObject("inserted").containsKey("hspm_multiviewconfig"));
    }

    /** A plan form on plan-data.json (groups 101 to 103, their fields 900 to 920), the file type picked, then the actions. */
    private static JSONObject plan(String actions) throws Exception {
        // Every plan() run first sets business type 2, file type 1 and a name, then appends the
        // caller's actions. The preset groups from plan-data.json are therefore loaded before any
        // click.
        return Runs.run("{\"data\": \"src/test/resources/multiviewconfig/plan-data.json\", \"kind\": \"base\", \"form\": \"hspm_multiviewconfig\","
                + "\"plugins\": [\"kd.hr.hspm.formplugin.multiviewconfig.MultiViewConfigPlugin\"], \"actions\": [{\"set\": \"businesstype\", \"value\": \"2\"},"
                + "{\"set\": \"erfiletype\", \"value\": 1}, {\"set\": \"name\", \"value\": \"方案\"}, " + actions + "]}");
    }

    /**
     * Clicks addgroup, then closes the name popup with a multi-language name. The name is escaped
     * twice because it is a JSON string inside the action JSON inside a Java literal.
     */
    private static final String SKILLS = "{\"click\": \"addgroup\"}, {\"closeForm\": true, \"returnData\": \"{\\\"zh_CN\\\": \\\"Skills\\\"}\"}";

    @Test
    void newUserAddsASubGroupAndFieldsAndSavesOnlyWithHeadFields() throws Exception {
        // The first Skills goes under 102 and the second is refused as a duplicate. Adding a child
        // under Skills is refused, and dragging Skills to 101 is refused. Field 910 then goes to
        // Skills, which is still selected, and 920 goes to side group 103. The first save fails
        // because the head row was deleted. defaultfield restores the head fields, and the second
        // save passes.
        JSONObject out = plan("{\"treeClick\": \"mainareatree\", \"node\": \"102\"}, " + SKILLS + ", " + SKILLS + ","
                + "{\"treeClick\": \"mainareatree\", \"text\": \"Skills\"}, {\"click\": \"addgroup\"}, {\"treeDrag\": \"mainareatree\", \"text\": \"Skills\", \"to\": \"101\"},"
                + "{\"click\": \"lbladdfield\"}, {\"set\": \"selectinfogropfield\", \"value\": [910]},"
                + "{\"treeClick\": \"sideareatree\", \"node\": \"103\"}, {\"click\": \"sidelbladdfield\"}, {\"set\": \"sideselectinfogropfield\", \"value\": [920]},"
                + "{\"selectRows\": \"headentity\", \"rows\": [0]}, {\"click\": \"tabdelete\"}, {\"confirm\": \"OK\"}, {\"operate\": \"save\"},"
                + "{\"itemClick\": \"defaultfield\"}, {\"operate\": \"save\"}");
        String messages = messages(out);
        assertTrue(messages.contains("该名字的子信息组已经存在。"), messages);
        assertTrue(messages.contains("不能再添加子信息组。"), messages);
        assertTrue(messages.contains("暂时不支持子信息组的移动。"), messages);
        assertTrue(messages.contains("请选择档案顶部的人员卡片字段。"), messages);
        // Only the first save is cancelled; the second one produces the stored insert read below.
        assertTrue(out.getJSONArray("operations").getJSONObject(0).getBooleanValue("cancelled"));
        JSONObject saved = out.getJSONObject("store").getJSONObject("inserted").getJSONArray("hspm_multiviewconfig").getJSONObject(0);
        // one head field, no blank rows left by the add-field clicks
        assertEquals("[{\"fieldname\":900,\"groupname\":\"基本信息\"}]", saved.getJSONArray("headentity").toJSONString());
        // no root row is saved; the group entry holds each group's fields, main area then side area
        assertEquals("3 1", saved.getJSONArray("maingroupentity").size() + " " + saved.getJSONArray("sidegroupentity").size());
        // Groups run in the order 101, 102, Skills, 103. Group 102 keeps an empty field list and
        // still saves, because its sub-group holds 910. This differs from the refused run above,
        // where 102 had no fields anywhere.
        assertEquals("[[900], [], [910], [920]]", saved.getJSONArray("groupentity").stream().map(group -> ((JSONObject) group).getJSONArray("fieldentity").stream()
                .map(field -> ((JSONObject) field).get("field")).collect(java.util.stream.Collectors.toList())).collect(java.util.stream.Collectors.toList()).toString());
        // Skills is the third main row, after the two top-level presets, and points back to 102 as
        // its parent.
        JSONObject skills = saved.getJSONArray("maingroupentity").getJSONObject(2);
        assertEquals("102", skills.getString("mainparentgroupid"));
        assertEquals("Skills", skills.getJSONObject("maingroupname").getString("zh_CN"));
        assertEquals(910L, skills.getJSONArray("maintabtextentity").getJSONObject(0).getLongValue("mainfieldnametext"));
        assertEquals(920L, saved.getJSONArray("sidegroupentity").getJSONObject(0).getJSONArray("sidetabtextentity").getJSONObject(0).getLongValue("sidefieldnametext"));
    }

    @Test
    void attachmentCountIsClampedAndARequiredFieldIsKept() throws Exception {
        // Selects 102, switches to the attachment tab page, adds field 912, and writes the count
        // in %d into that row's shown-number cell.
        String attach = "{\"treeClick\": \"mainareatree\", \"node\": \"102\"}, {\"selectTab\": \"maintab\", \"page\": \"maintabattach\"},"
                + "{\"click\": \"lbladdfield\"}, {\"set\": \"selectinfogropfield\", \"value\": [912]}, {\"setRow\": \"mainshownumattach\", \"row\": 0, \"value\": %d}";
        // A count of -1 is out of range. A tip is shown and the cell is reset to 1, read from the
        // attachment entry of main row 1, which is group 102.
        JSONObject negative = plan(String.format(attach, -1));
        assertTrue(messages(negative).contains("附件数不合要求，已为您设置成默认数量。"), messages(negative));
        assertEquals(1, negative.getJSONObject("model").getJSONArray("maingroupentity").getJSONObject(1).getJSONArray("maintabattachentity").getJSONObject(0).getIntValue("mainshownumattach"));
        // A count of 8 is capped to 5. This run asserts only the stored value, not a tip.
        JSONObject eight = plan(String.format(attach, 8));
        assertEquals(5, eight.getJSONObject("model").getJSONArray("maingroupentity").getJSONObject(1).getJSONArray("maintabattachentity").getJSONObject(0).getIntValue("mainshownumattach"));
        // Field 900 in group 101 is required. Deleting it is refused even after the confirm, and
        // the row keeps 900.
        JSONObject required = plan("{\"treeClick\": \"mainareatree\", \"node\": \"101\"}, {\"selectRows\": \"maintabtextentity\", \"rows\": [0]},"
                + "{\"click\": \"lbldeletefield\"}, {\"confirm\": \"OK\"}");
        assertTrue(messages(required).contains("不能删除该组的必选字段。"), messages(required));
        assertEquals(900L, required.getJSONObject("model").getJSONArray("maingroupentity").getJSONObject(0).getJSONArray("maintabtextentity").getJSONObject(0).getLongValue("mainfieldnametext"));
    }

    @Test
    void renameRefusesADuplicateMoveDeleteAndAddAGroup() throws Exception {
        // Renaming 102 to the name of 101 is refused, and renaming it to 爱好 is accepted. Fields
        // 910, 911 and 913 are then reordered with the stick and lower buttons, first one row and
        // then two. Group 101 is deleted, and addgroup at the root opens the group picker, where
        // 101 is chosen again.
        JSONObject out = plan("{\"treeClick\": \"mainareatree\", \"node\": \"102\"},"
                + "{\"click\": \"editgroup\"}, {\"closeForm\": true, \"returnData\": \"{\\\"zh_CN\\\": \\\"基本信息\\\"}\"},"
                + "{\"click\": \"editgroup\"}, {\"closeForm\": true, \"returnData\": \"{\\\"zh_CN\\\": \\\"爱好\\\"}\"},"
                + "{\"click\": \"lbladdfield\"}, {\"set\": \"selectinfogropfield\", \"value\": [910, 911, 913]},"
                + "{\"selectRows\": \"maintabtextentity\", \"rows\": [0]}, {\"click\": \"lbllower\"}, {\"click\": \"lblstick\"}, {\"click\": \"lbllower\"},"
                + "{\"selectRows\": \"maintabtextentity\", \"rows\": [1, 2]}, {\"click\": \"lblstick\"}, {\"click\": \"lbllower\"},"
                + "{\"treeClick\": \"mainareatree\", \"node\": \"101\"}, {\"click\": \"delgroup\"}, {\"confirm\": \"OK\"},"
                + "{\"click\": \"addgroup\"}, {\"f7\": \"selectinfogrop\"}, {\"set\": \"selectinfogrop\", \"value\": [101]}");
        assertTrue(messages(out).contains("已存在姓名为“**”的信息组。"), messages(out));
        JSONObject hobby = out.getJSONObject("model").getJSONArray("maingroupentity").getJSONObject(0);
        // After 101 is deleted, 102 becomes main row 0, and the restored 101 is appended as row 2.
        assertEquals("102", hobby.getString("maingroupid"));
        assertEquals("爱好", hobby.getString("maingroupname"));
        // After the moves, 911 is first and 913 still comes before 910, the same relative order as
        // when both were selected.
        assertEquals(911L, hobby.getJSONArray("maintabtextentity").getJSONObject(0).getLongValue("mainfieldnametext"));
        // two selected rows keep their order to the top and to the bottom
        assertEquals(913L, hobby.getJSONArray("maintabtextentity").getJSONObject(1).getLongValue("mainfieldnametext"));
        assertEquals(910L, hobby.getJSONArray("maintabtextentity").getJSONObject(2).getLongValue("mainfieldnametext"));
        // the deleted group is offered again at the root, and comes back with its required field
        assertEquals("[101]", out.getJSONObject("f7").getJSONArray("rows").toJSONString());
        assertEquals(900L, out.getJSONObject("model").getJSONArray("maingroupentity").getJSONObject(2).getJSONArray("maintabtextentity").getJSONObject(0).getLongValue("mainfieldnametext"));
    }

    @Test
    void dragBulkRequiredHeadFieldAndPreviewSavesFirst() throws Exception {
        // Dragging 102 onto 101 puts 102 first among the top-level groups. The bulk required
        // switch then marks every field row of 102. A side field is added, a head row is added
        // through the picker, and preview runs last.
        JSONObject out = plan("{\"treeDrag\": \"mainareatree\", \"node\": \"102\", \"to\": \"101\"}, {\"treeClick\": \"mainareatree\", \"node\": \"102\"},"
                + "{\"click\": \"lbladdfield\"}, {\"set\": \"selectinfogropfield\", \"value\": [910, 911]}, {\"set\": \"mainisrequiredall\", \"value\": true},"
                + "{\"treeClick\": \"sideareatree\", \"node\": \"103\"}, {\"click\": \"sidelbladdfield\"}, {\"set\": \"sideselectinfogropfield\", \"value\": [920]},"
                + "{\"click\": \"tabnew\"}, {\"f7\": \"selectheadfield\"}, {\"set\": \"selectheadfield\", \"value\": [910]}, {\"itemClick\": \"preview\"}");
        JSONObject hobby = out.getJSONObject("model").getJSONArray("maingroupentity").getJSONObject(0);
        assertEquals("102", hobby.getString("maingroupid"));
        assertTrue(hobby.getJSONArray("maintabtextentity").getJSONObject(1).getBooleanValue("mainisrequiredtext"));
        // The head-field picker filters out 900, which is already a head row.
        assertTrue(out.getJSONObject("f7").getJSONArray("filters").contains("id not in [900]"));
        assertEquals(910L, out.getJSONObject("model").getJSONArray("headentity").getJSONObject(1).getLongValue("fieldname"));
        // Preview saves the plan first and passes the stored id as cnfid to the preview form it
        // opens.
        long saved = out.getJSONObject("store").getJSONObject("inserted").getJSONArray("hspm_multiviewconfig").getJSONObject(0).getLongValue("id");
        assertEquals(saved, out.getJSONArray("forms").getJSONObject(0).getJSONObject("customParams").getLongValue("cnfid"));
    }

    @Test
    void certificateExpiryAndNoFixedTermAreAuditedTogether() throws Exception {
        // percre-audit.json loads group 104 with fields 930 and 931.
        Path run = Path.of("src/test/resources/multiviewconfig/percre-audit.json");
        // "on" replays the file's action list without the entry at index 8, and "off" replays it
        // whole. Both rows' audit flags flip together between the two runs.
        JSONObject on = Runs.run(run, "{\"actions\": " + com.alibaba.fastjson.JSON.parseObject(java.nio.file.Files.readString(run))
                .getJSONArray("actions").fluentRemove(8).toJSONString() + "}");
        JSONObject off = Runs.run(run, "{}");
        JSONObject together = Runs.run(run, "{\"actions\": [{\"set\": \"businesstype\", \"value\": \"1\"}, {\"set\": \"erfiletype\", \"value\": 1},"
                + "{\"treeClick\": \"mainareatree\", \"node\": \"104\"}, {\"click\": \"lbladdfield\"}, {\"set\": \"selectinfogropfield\", \"value\": [930, 931]}]}");
        // Adding both fields at once gives group 104 exactly two rows, which the loop below relies
        // on.
        assertEquals(2, together.getJSONObject("model").getJSONArray("maingroupentity").getJSONObject(0).getJSONArray("maintabtextentity").size());
        for (int row = 0; row < 2; row++) {
            assertTrue(on.getJSONObject("model").getJSONArray("maingroupentity").getJSONObject(0).getJSONArray("maintabtextentity").getJSONObject(row).getBooleanValue("mainisaudittext"));
            assertTrue(!off.getJSONObject("model").getJSONArray("maingroupentity").getJSONObject(0).getJSONArray("maintabtextentity").getJSONObject(row).getBooleanValue("mainisaudittext"));
        }
    }

    @Test
    void auditLinkageAndItsTipHoldForEveryChangeNotOnlyTheFirstOnAThread() throws Exception {
        Path run = Path.of("src/test/resources/multiviewconfig/percre-audit.json");
        String pair = "{\"set\": \"businesstype\", \"value\": \"1\"}, {\"set\": \"erfiletype\", \"value\": 1}, {\"treeClick\": \"mainareatree\", \"node\": \"104\"},"
                + "{\"click\": \"lbladdfield\"}, {\"set\": \"selectinfogropfield\", \"value\": [930, 931]}";
        // This first run's result is discarded. It only makes sure one audit change and one edit
        // change have already been handled on this thread before the run below.
        Runs.run(run, "{\"actions\": [" + pair + ", {\"setRow\": \"mainisaudittext\", \"row\": 0, \"value\": true},"
                + "{\"cellClick\": \"maintabtextentity\", \"row\": 0, \"field\": \"mainisedittext\"}, {\"setRow\": \"mainisedittext\", \"row\": 0, \"value\": false}]}");
        // Turning audit on for row 0 alone must also turn it on for row 1.
        JSONObject out = Runs.run(run, "{\"actions\": [" + pair + ", {\"setRow\": \"mainisaudittext\", \"row\": 0, \"value\": true}]}");
        assertTrue(out.getJSONObject("model").getJSONArray("maingroupentity").getJSONObject(0).getJSONArray("maintabtextentity").getJSONObject(1).getBooleanValue("mainisaudittext"));
        // The messages hold exactly one tip, the linkage notice, so no duplicate or leftover
        // message comes from the earlier run.
        assertEquals("[{\"tip\":\"“证件有效期至”和“是否永久有效”为联动字段，已同时打开“审核”。\"}]", messages(out));
    }

    @Test
    void namePopupKeepsOpenOnAnUnchangedOrEmptyNameAndReturnsTheNewOne() throws Exception {
        // OK with the name unchanged gives one message. OK with an empty zh_CN gives the second,
        // "please fill in the group name". The popup stays open both times.
        JSONObject out = Runs.run("{\"form\": \"hspm_infogroupedit_pop\", \"plugins\": [\"kd.hr.hspm.formplugin.multiviewconfig.InfoGroupNamePopPlugin\"],"
                + "\"customParams\": {\"infogroupname\": {\"zh_CN\": \"兴趣爱好\"}}, \"actions\": [{\"click\": \"btnok\"},"
                + "{\"set\": \"infogroupname\", \"value\": {\"zh_CN\": \"\"}}, {\"click\": \"btnok\"}]}");
        assertEquals(2, out.getJSONArray("messages").size());
        assertEquals("请填写信息组名称。", out.getJSONArray("messages").getJSONObject(1).get("tip"));
        assertTrue(!out.getBooleanValue("closed"));
        // The returned data is the full multi-language name, both locales included, and the popup
        // closes.
        JSONObject done = Runs.run("{\"form\": \"hspm_infogroupedit_pop\", \"plugins\": [\"kd.hr.hspm.formplugin.multiviewconfig.InfoGroupNamePopPlugin\"],"
                + "\"customParams\": {\"infogroupname\": {\"zh_CN\": \"兴趣爱好\"}}, \"actions\": [{\"set\": \"infogroupname\", \"value\": {\"zh_CN\": \"Skills\", \"en_US\": \"Hobby\"}}, {\"click\": \"btnok\"}]}");
        assertEquals("{\"zh_CN\":\"Skills\",\"en_US\":\"Hobby\"}", done.getString("returnData"));
        assertTrue(done.getBooleanValue("closed"));
    }

    /** A saved plan with a common group 101 (side group 103 unless noSide) and two menu rows, opened with the multi-level menu plug-in. */
    private static JSONObject menu(boolean enabled, boolean noSide, String actions) throws Exception {
        // Plan 7 has group 101 with config area 3 (area 1 when noSide) and group 102 with area 1.
        // It has side group 103 unless noSide, and two menu rows: "个人" already using 101, and "其他"
        // with none. The enabled flag becomes the hspm_multilevelmenu parameter.
        return Runs.run("{\"data\": {\"hspm_infogrouppagereg\": [{\"id\": 101, \"name\": \"基本信息\"}, {\"id\": 102, \"name\": \"兴趣爱好\"}, {\"id\": 103, \"name\": \"紧急联系人\"}],"
                + "\"hspm_multiviewconfig\": [{\"id\": 7, \"name\": \"方案\", \"maingroupentity\": [{\"maingroupid\": \"101\", \"maingroupname\": \"基本信息\", \"mainconfigarea\": \"" + (noSide ? "1" : "3") + "\"},"
                + "{\"maingroupid\": \"102\", \"maingroupname\": \"兴趣爱好\", \"mainconfigarea\": \"1\"}], \"sidegroupentity\": ["
                + (noSide ? "" : "{\"sidegroupid\": \"103\", \"sidegroupname\": \"紧急联系人\"}") + "],"
                + "\"multilevelmenuentity\": [{\"seq\": 1, \"onelevelmenu\": \"个人\", \"twolevelmenu\": [101]}, {\"seq\": 2, \"onelevelmenu\": \"其他\"}]}]},"
                + "\"parameters\": {\"hspm_multilevelmenu\": \"" + enabled + "\"}, \"form\": \"hspm_multiviewconfig\", \"kind\": \"base\", \"status\": \"EDIT\", \"pk\": 7,"
                + "\"plugins\": [\"kd.hr.hspm.formplugin.multiviewconfig.MultiLevelMenuPlugin\"], \"actions\": [" + actions + "]}");
    }

    @Test
    void secondLevelMenuOffersCommonAndSideGroupsNotUsedElsewhereAndRefusesADuplicateName() throws Exception {
        JSONObject out = menu(true, false, "{\"f7\": \"twolevelmenu\", \"row\": 1}, {\"setRow\": \"onelevelmenu\", \"row\": 1, \"value\": {\"zh_CN\": \"个人\"}}");
        // For row 1 the picker offers only 103. Group 101 is taken by row 0, and 102 has area 1,
        // which is neither common nor side.
        assertEquals("[\"id in [103]\"]", out.getJSONObject("f7").getJSONArray("filters").toJSONString());
        assertEquals(103L, out.getJSONObject("f7").getJSONArray("rows").getLongValue(0));
        assertTrue(messages(out).contains("一级菜单名称不能重复，请修改。"), messages(out));
        // Renaming row 1 to the first row's name is refused, and the cell goes back to 其他.
        assertEquals("其他", out.getJSONObject("model").getJSONArray("multilevelmenuentity").getJSONObject(1).getString("onelevelmenu"));
        // With the switch on, the menu panel is never touched in the view.
        assertTrue(!out.getJSONObject("view").containsKey("multilevelmenuflex"));
    }

    @Test
    void menuHiddenWhenOffAndRefusedWithNoEligibleGroup() throws Exception {
        JSONObject off = menu(false, false, "");
        assertEquals(false, off.getJSONObject("view").getJSONObject("multilevelmenuflex").getBooleanValue("visible"));
        // With noSide, 101 has area 1 and no side group exists. Nothing qualifies, so the picker
        // is cancelled with a message.
        JSONObject none = menu(true, true, "{\"f7\": \"twolevelmenu\", \"row\": 1}");
        assertTrue(messages(none).contains("没有符合配置二级菜单的信息组。"), messages(none));
        assertTrue(none.getJSONObject("f7").getBooleanValue("cancelled"));
    }

    @Test
    void groupListShowsTheNamesThePickerHandsIn() throws Exception {
        // The groupname parameter maps row id "101" to a display name, which replaces the stored
        // name in the listed row.
        JSONObject out = Runs.run("{\"data\": {\"hspm_infogrouppagereg\": [{\"id\": 101, \"number\": \"G01\", \"name\": \"基本信息\"}]}, \"kind\": \"list\","
                + "\"form\": \"bos_listf7\", \"billFormId\": \"hspm_infogrouppagereg\", \"customParams\": {\"groupname\": {\"101\": \"个人基本信息\"}},"
                + "\"plugins\": [\"kd.hr.hspm.formplugin.multiviewconfig.InfoGroupRegListPlugin\"]}");
        assertEquals("个人基本信息", out.getJSONObject("list").getJSONArray("rows").getJSONObject(0).getString("name"));
    }

    /**
     * One entity object, hrpi_perhobby, backs the registration form, and %s takes the action list.
     */
    private static final String REG = "{\"data\": {\"bos_entityobject\": [{\"id\": \"hrpi_perhobby\", \"number\": \"hrpi_perhobby\", \"name\": \"兴趣爱好\"}]},"
            + "\"form\": \"hspm_infogrouppagereg\", \"kind\": \"base\", \"plugins\": [\"kd.hr.hspm.formplugin.multiviewconfig.InfoGroupRegPlugin\"], \"actions\": [%s]}";

    @Test
    void registeringAGroupOffersItsFieldsAndOnSaveHandlesItsPageAndClearsTheCache() throws Exception {
        // The cache is seeded first, so the empty check at the end shows that the save cleared it.
        kd.hr.hspm.business.task.InfoGroupFieldAnalysisTask.MULTIVIEW_CONFIG_CACHE.put("plan", "old");
        JSONObject out = Runs.run(String.format(REG, "{\"set\": \"pageinfo\", \"value\": \"hrpi_perhobby\"}, {\"set\": \"name\", \"value\": \"兴趣爱好\"}, {\"operate\": \"save\"}"));
        // the page's fields less the system fields (person, ...), with the whole group first
        assertEquals("[\"totalGroup=全组字段\",\"hobby=爱好\",\"description=null\",\"interest=null\",\"letter=null\"]", out.getJSONObject("view").getJSONObject("notEditableFields").getJSONArray("items").toJSONString());
        assertEquals("[\"hobby=爱好\",\"description=null\",\"interest=null\",\"letter=null\"]", out.getJSONObject("view").getJSONObject("filterfields").getJSONArray("items").toJSONString());
        JSONObject inserted = out.getJSONObject("store").getJSONObject("inserted");
        long group = inserted.getJSONArray("hspm_infogrouppagereg").getJSONObject(0).getLongValue("id");
        // Saving writes one field record per listed page field, four in all, each pointing at the
        // new group's id.
        assertEquals(4, inserted.getJSONArray("hspm_infogroupfield").size());
        assertEquals(group, inserted.getJSONArray("hspm_infogroupfield").getJSONObject(0).getLongValue("group"));
        assertTrue(kd.hr.hspm.business.task.InfoGroupFieldAnalysisTask.MULTIVIEW_CONFIG_CACHE.isEmpty());
        // Choosing a page and then clearing it to null must not raise any error.
        JSONObject cleared = Runs.run(String.format(REG, "{\"set\": \"pageinfo\", \"value\": \"hrpi_perhobby\"}, {\"set\": \"pageinfo\", \"value\": null}"));
        assertEquals(0, cleared.getJSONArray("errors").size());
    }

    @Test
    void fieldListFocusesTheGroupAndHandlesItsPageOnce() throws Exception {
        // The field picker is opened for group 102 from a plan form, and the view is updated
        // twice.
        JSONObject out = Runs.run("{\"data\": {\"bos_entityobject\": [{\"id\": \"hrpi_perhobby\", \"number\": \"hrpi_perhobby\", \"name\": \"兴趣爱好\"}],"
                + "\"hspm_infogrouppagereg\": [{\"id\": 102, \"name\": \"兴趣爱好\", \"pageinfo\": \"hrpi_perhobby\"}]}, \"kind\": \"list\", \"form\": \"bos_listf7\","
                + "\"billFormId\": \"hspm_infogroupfield\", \"customParams\": {\"key\": {\"key\": \"selectinfogropfield\", \"id\": \"102\"}}, \"parent\": {\"form\": \"hspm_multiviewconfig\"},"
                + "\"plugins\": [\"kd.hr.hspm.formplugin.multiviewconfig.InfoGroupFieldListPlugin\"], \"actions\": [{\"updateView\": true}, {\"updateView\": true}]}");
        assertEquals("102", out.getJSONObject("view").getJSONObject("treeview").getString("focused"));
        // The handled-page flag for group 102 sits in the parent's page cache. On the second
        // update it stops the fields from being inserted again, so the count stays at four.
        assertEquals("true", out.getJSONObject("parent").getJSONObject("pageCache").getString("number102"));
        assertEquals(4, out.getJSONObject("store").getJSONObject("inserted").getJSONArray("hspm_infogroupfield").size());
    }

    @Test
    void listFromHrbmShowsOnlyTheTableAndItsColumnsAndPreselectsPlansUsingTheEntity() throws Exception {
        // Plan 1 uses only field 900 of group 101, whose page is hrpi_person. Plan 2 also uses 910
        // of group 102, whose page is hrpi_perhobby, the model entity passed in.
        JSONObject out = Runs.run("{\"data\": {\"hspm_infogrouppagereg\": [{\"id\": 101, \"pageinfo\": \"hrpi_person\"}, {\"id\": 102, \"pageinfo\": \"hrpi_perhobby\"}],"
                + "\"bos_entityobject\": [{\"id\": \"hrpi_perhobby\", \"number\": \"hrpi_perhobby\"}, {\"id\": \"hrpi_person\", \"number\": \"hrpi_person\"}],"
                + "\"hspm_infogroupfield\": [{\"id\": 900, \"group\": 101}, {\"id\": 910, \"group\": 102}],"
                + "\"hspm_multiviewconfig\": [{\"id\": 1, \"number\": \"P1\", \"groupentity\": [{\"fieldentity\": [{\"field\": 900}]}]},"
                + "{\"id\": 2, \"number\": \"P2\", \"modifytime\": \"2026-01-01\", \"groupentity\": [{\"fieldentity\": [{\"field\": 900}, {\"field\": 910}]}]}]},"
                + "\"kind\": \"list\", \"form\": \"hspm_multiviewconfiglist\", \"billFormId\": \"hspm_multiviewconfig\","
                + "\"customParams\": {\"openSource\": \"hrbm\", \"modelEntityNumber\": \"hrpi_perhobby\"},"
                + "\"plugins\": [\"kd.hr.hspm.formplugin.multiviewconfig.MultiViewConfigExtListPlugin\"]}");
        assertEquals(false, out.getJSONObject("view").getJSONObject("toolbarap").getBooleanValue("visible"));
        assertEquals(false, out.getJSONObject("view").getJSONObject("filtercontainerap").getBooleanValue("visible"));
        // Row 1, plan 2, had a modifytime in the data but the list row drops that column.
        assertTrue(!out.getJSONObject("list").getJSONArray("rows").getJSONObject(1).containsKey("modifytime"));
        // Only plan 2 uses the requested entity, so it alone is preselected.
        assertEquals("[2]", out.getJSONObject("list").getJSONArray("selected").toJSONString());
    }

    @Test
    void previewQrCodeCarriesThePlanId() throws Exception {
        // The QR code URL targets the mobile home form hspm_moberhome and carries cnfid 42 as its
        // cnfId parameter.
        JSONObject out = Runs.run("{\"form\": \"hspm_multiviewemppreview\", \"customParams\": {\"cnfid\": 42},"
                + "\"plugins\": [\"kd.hr.hspm.formplugin.multiviewconfig.MultiViewConfigEmpPreview\"]}");
        assertEquals("http://localhost/ierp/mobile.html?form=hspm_moberhome&cnfId=42", out.getJSONObject("view").getJSONObject("qrcodeap").getString("url"));
    }

    @Test
    void listPreviewsOneRowAndRefusesSeveral() throws Exception {
        // Two plans are listed, and %s sets which ids are selected before preview is clicked.
        String run = "{\"data\": {\"hspm_multiviewconfig\": [{\"id\": 1, \"number\": \"P1\"}, {\"id\": 2, \"number\": \"P2\"}]}, \"kind\": \"list\","
                + "\"form\": \"hspm_multiviewconfiglist\", \"billFormId\": \"hspm_multiviewconfiglist\","
                + "\"plugins\": [\"kd.hr.hspm.formplugin.multiviewconfig.MultiViewConfigListPlugin\"], \"actions\": [{\"select\": %s}, {\"itemClick\": \"preview\"}]}";
        JSONObject one = Runs.run(String.format(run, "[1]"));
        assertEquals(1L, one.getJSONArray("forms").getJSONObject(0).getJSONObject("customParams").getLongValue("cnfid"));
        // With two rows selected, preview is refused and no form is opened.
        JSONObject two = Runs.run(String.format(run, "[1, 2]"));
        assertTrue(messages(two).contains("不支持批量预览，请重新选择数据。"), messages(two));
        assertEquals(0, two.getJSONArray("forms").size());
    }
}
