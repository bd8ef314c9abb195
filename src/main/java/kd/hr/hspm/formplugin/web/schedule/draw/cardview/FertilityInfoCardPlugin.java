/*
 * Builds a card-style tab of all of a person's fertility records from hrpi_fertilityinfo, ordered
 * by createtime, with no current-version filter. Binding needs a non-zero person id from the show
 * parameter. It then builds the fields from the head and content constants, runs childPointModify,
 * rebuilds the fields, loads the rows and sets card display options. Each card head shows a
 * numbered title in place of the childrennumber value.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.cardview;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.sdk.hr.hspm.common.ext.file.CardBindDataDTO;
import kd.sdk.hr.hspm.common.vo.BeforeCreatVo;
import kd.sdk.hr.hspm.common.vo.CardViewCompareVo;
import kd.sdk.hr.hspm.common.vo.DefineSpecialVo;
import kd.sdk.hr.hspm.common.vo.FieldTransVo;
import kd.sdk.hr.hspm.common.vo.PreBindDataVo;
import kd.sdk.hr.hspm.common.vo.QueryDbVo;
import kd.hr.hspm.formplugin.web.schedule.absbase.AbstractCardDrawEdit;

/**
 *  设置生育信息页签（卡片式页签）
 *
 */
public class FertilityInfoCardPlugin extends AbstractCardDrawEdit {
    /**
     * childrennumber is both the head field and a content field; only its head text is replaced.
     */
    private static final String HEAD_FIELDS = "childrennumber";
    private static final String CONTENT_FIELDS = "childrennumber,procreatmode,birthday";
    private static final String ORDER_BY = "createtime";
    @Override
    protected PreBindDataVo prefixHandlerBeforeBindData(EventObject args) {
        PreBindDataVo preBindDataVo = super.prefixHandlerBeforeBindData(args);
        Object personObj = preBindDataVo.getFormShowParameter().getCustomParam("person");
        Long personId = HRJSONUtils.getLongValOfCustomParam(personObj);
        // Without a person id, binding goes on with no card data.
        if(personId == null || personId == 0L){
            return preBindDataVo;
        }
        CardViewCompareVo compareVo = new CardViewCompareVo(null, HEAD_FIELDS, null, CONTENT_FIELDS, null);
        List<String> fields = setChildFieldVo(new FieldTransVo(preBindDataVo.getDataMap(), compareVo));
        //过滤条件
        QFilter[] conFilter = new QFilter[]{new QFilter("person", "=", personId)};
        QueryDbVo queryDbVo = new QueryDbVo(conFilter, fields, "hrpi_fertilityinfo", ORDER_BY);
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
        String key = (String) labMap.get("number");
        // 处理head的字值内容
        if ("head".equals(beforeCreatVo.getLabType()) && "childrennumber".equals(key)) {
            // The index is zero-based, so the first card gets suffix 1.
            int contactSuffix = beforeCreatVo.getIndex() + 1;
            relMap.put(key, String.format(ResManager.loadKDString("生育信息%s", "FertilityInfoCardPlugin_0", "hr-hspm-formplugin",
                    new Object[0]), contactSuffix));
        }
        // Returns false on every path; content labels are left as they are.
        return false;
    }

    /**
     * 定义参数配置
     */
    @Override
    protected Map<String, Object> defineSpecial(DefineSpecialVo defineSpecialVo) {
        // Same settings as the emergency contact and family member tabs.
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
