/*
 * Builds a card-style tab of all of a person's family member records from hrpi_familymemb, oldest
 * first, with no current-version filter. The person id is read from the view's own show parameter,
 * not from the one held in preBindDataVo. Loading follows the same order as the other card tabs:
 * build the fields, run childPointModify, rebuild the fields, query, then add display settings.
 * Each head gets a numbered title, and the member's name gets the relationship name added in
 * brackets. createLabel returns false for the familymembship label.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.cardview;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.common.ext.file.CardBindDataDTO;
import kd.sdk.hr.hspm.common.vo.BeforeCreatVo;
import kd.sdk.hr.hspm.common.vo.CardViewCompareVo;
import kd.sdk.hr.hspm.common.vo.DefineSpecialVo;
import kd.sdk.hr.hspm.common.vo.FieldTransVo;
import kd.sdk.hr.hspm.common.vo.PreBindDataVo;
import kd.sdk.hr.hspm.common.vo.QueryDbVo;
import kd.hr.hspm.formplugin.web.schedule.absbase.AbstractCardDrawEdit;

/**
 *  设置家庭成员信息页签（卡片式页签）
 *
 */
public class FamilyMemberCardPlugin extends AbstractCardDrawEdit {
    @Override
    protected PreBindDataVo prefixHandlerBeforeBindData(EventObject args) {
        PreBindDataVo preBindDataVo = super.prefixHandlerBeforeBindData(args);
        Long  personId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("person"));
        if(personId == null || personId == 0L){
            return preBindDataVo;
        }
        // The head field is familymembship and the content fields are name, mobilephone and
        // country; the unused slots are passed as empty strings rather than null.
        CardViewCompareVo compareVo = new CardViewCompareVo("", "familymembship", "", "name,mobilephone,country", null);
        List<String> fields = setChildFieldVo(new FieldTransVo(preBindDataVo.getDataMap(), compareVo));
        //过滤条件
        QFilter[] conFilter = new QFilter[]{new QFilter("person", "=", personId)};
        QueryDbVo queryDbVo = new QueryDbVo(conFilter, fields, "hrpi_familymemb", "createtime asc");
        //卡片视图 子实体点数据
        childPointModify(new CardBindDataDTO(getModel(), getView(), args, compareVo, getTimeMap(), queryDbVo));

        // The field list is rebuilt after childPointModify has run, and the query then uses it.
        List<String> extFields = setChildFieldVo(new FieldTransVo(preBindDataVo.getDataMap(), compareVo));
        queryDbVo.setFields(extFields);
        //组装数据到model视图
        queryAndAssDataFromDb(queryDbVo);
        //组装一些页签特殊参数
        defineSpecial(new DefineSpecialVo(false, null, null, "shamedit_", "shamdel_"));
        return preBindDataVo;
    }

    @Override
    protected boolean customChangeLabelValue(BeforeCreatVo beforeCreatVo) {
        Map<String, Object> labMap = beforeCreatVo.getLabMap();
        Map<String, String> relMap = beforeCreatVo.getRelMap();
        int index = beforeCreatVo.getIndex();
        String key = (String) labMap.get("number");
        // 处理head的字值内容
        if ("familymembship".equals(key)) {
            relMap.put(key, String.format(ResManager.loadKDString("家庭成员%s", "FamilyMemberCardPlugin_0", "hr-hspm-formplugin",
                            new Object[0]), ++index));
        }
        // 处理content的字段值内容
        if ("name".equals(key)) {
            // Starts from the text already in relMap, which must hold a non-null name entry here.
            String name = relMap.get("name");
            String labType = beforeCreatVo.getLabType();
            // For content labels shaped like "Name：X", only the part after the first full-width
            // colon is kept, so the result is "X".
            if ("content".equals(labType) && name.contains("：")) {
                String[] split = name.split("：");
                name = split.length > 1 ? split[1] : name;
            }
            String memberShip = "";
            Map<String, Object> dataMap = beforeCreatVo.getDataMap();
            // The relationship name comes from the familymembship object in dataMap; if it is
            // missing or empty, relMap is left as it was and the colon-stripped name is not
            // written back.
            DynamicObject dynamicObject = (DynamicObject) dataMap.get("familymembship");
            if (dynamicObject != null) {
                memberShip = dynamicObject.getString("name");
            }
            if (HRStringUtils.isNotEmpty(memberShip)) {
                relMap.put(key,
                        String.format(ResManager.loadKDString("%1$s (%2$s)", "FamilyMemberCardPlugin_1",
                                "hr-hspm-formplugin", new Object[0]),name,memberShip));
            }
        }
        // Returns false on every path; all changes are made through relMap.
        return false;
    }

    @Override
    protected boolean createLabel(BeforeCreatVo beforeCreatVo) {
        Map<String, Object> labMap = beforeCreatVo.getLabMap();
        if ("familymembship".equals(labMap.get("number"))) {
            return false;
        }
        return super.createLabel(beforeCreatVo);
    }

    /**
     * 定义参数配置
     */
    @Override
    protected Map<String, Object> defineSpecial(DefineSpecialVo defineSpecialVo) {
        // Same settings as the emergency contact tab.
        Map<String, Object> timeMap = super.defineSpecial(defineSpecialVo);
        timeMap.put("card", "1");//卡片视图标识
        timeMap.put("cardwidth", "340px"); //css样式
        timeMap.put("margincontent", "96%");
        timeMap.put("attach", Boolean.TRUE);
        timeMap.put("dyfield", "dyfield");
        timeMap.put("resetap", Boolean.TRUE);
        timeMap.put("viewshowdialog", "1");
        return timeMap;
    }

}
