/*
 * Builds a card-style tab of a person's current emergency contacts from hrpi_emrgcontact, ordered
 * by createtime. Binding needs a non-zero person id from the show parameter. It then builds the
 * fields from the head and content constants, runs childPointModify, rebuilds the fields, loads
 * the rows and sets card display options. For each label, customChangeLabelValue gives every card
 * head a numbered title and adds the contact type to the name. createLabel returns false for every
 * emrgphone label.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.cardview;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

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
 *  设置紧急联系人信息页签（卡片式页签）
 *
 */
public class EmrgContactCardPlugin extends AbstractCardDrawEdit {
    /**
     * emrgphone is both the head field and a content field; its head text is replaced with a
     * numbered title.
     */
    private static final String HEAD_FIELDS = "emrgphone";
    private static final String CONTENT_FIELDS = "emrgname,emrgphone,country";
    private static final String ORDER_BY = "createtime";
    @Override
    protected PreBindDataVo prefixHandlerBeforeBindData(EventObject args) {
        PreBindDataVo preBindDataVo = super.prefixHandlerBeforeBindData(args);
        Object personObj = preBindDataVo.getFormShowParameter().getCustomParam("person");
        Long  personId = HRJSONUtils.getLongValOfCustomParam(personObj);
        // Without a person id, binding goes on with no card data.
        if(personId == null || personId == 0L){
            return preBindDataVo;
        }
        CardViewCompareVo compareVo = new CardViewCompareVo(null, HEAD_FIELDS, null, CONTENT_FIELDS, null);
        List<String> fields = setChildFieldVo(new FieldTransVo(preBindDataVo.getDataMap(), compareVo));
        //过滤条件
        QFilter[] conFilter = new QFilter[]{new QFilter("person", "=", personId), new QFilter("iscurrentversion", "=", "1")};
        QueryDbVo queryDbVo = new QueryDbVo(conFilter, fields, "hrpi_emrgcontact", ORDER_BY);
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
        Map<String, Object> dataMap = beforeCreatVo.getDataMap();
        String key = (String) labMap.get("number");

        if ("head".equals(beforeCreatVo.getLabType()) && "emrgphone".equals(key)) {
            // The index is zero-based, so the first card gets suffix 1 and the second gets suffix
            // 2.
            int contactSuffix = beforeCreatVo.getIndex() + 1;
            relMap.put(key, String.format(ResManager.loadKDString("紧急联系人%s", "EmrgContactCardPlugin_0",
                    "hr-hspm-formplugin", new Object[0]), contactSuffix));
        } else if ("content".equals(beforeCreatVo.getLabType()) && "emrgname".equals(key)) {
            // The name is changed only when both the name and the contact type resolve to
            // non-empty text; the first part comes from the raw emrgname value in dataMap, giving
            // "name(type)".
            String emrgname = transferType("emrgname", dataMap);
            String type = transferType("emergcontactype", dataMap);
            if (HRStringUtils.isNotEmpty(emrgname) && HRStringUtils.isNotEmpty(type)) {
                relMap.put(key, String.format("%s(%s)", dataMap.get(key).toString(), type));
            }
        }
        // Returns false on every path; all changes are made through relMap.
        return false;
    }

    @Override
    protected boolean createLabel(BeforeCreatVo beforeCreatVo) {
        Map<String, Object> labMap = beforeCreatVo.getLabMap();
        // Matches emrgphone labels of any type, head or content.
        if ("emrgphone".equals(labMap.get("number"))) {
            //不创建打电话
            return false;
        }
        return super.createLabel(beforeCreatVo);
    }
    /**
     * 定义参数配置
     */
    @Override
    protected Map<String, Object> defineSpecial(DefineSpecialVo defineSpecialVo) {
        Map<String, Object> timeMap = super.defineSpecial(defineSpecialVo);
        timeMap.put("card", "1");//卡片视图标识
        timeMap.put("cardwidth", "340px"); //css样式
        timeMap.put("margincontent", "96%");
        // Same settings as the tutor tab, plus the attach and dyfield entries.
        timeMap.put("attach", Boolean.TRUE);
        timeMap.put("dyfield", "dyfield");
        timeMap.put("resetap", Boolean.TRUE);
        timeMap.put("viewshowdialog", "1");
        return timeMap;
    }

}
