/*
 * Builds the job assignment card for one employee from hrpi_empjobrel, newest start date first,
 * and switches between the add and adjust buttons depending on whether any record was loaded. The
 * employee id comes from the form's custom parameters; header labels are rewritten in
 * customChangeLabelValue, and records open in a dialog with a content margin.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.cardview;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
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

public class EmpJobRelCardPlugin extends AbstractCardDrawEdit {

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners(new String[]{"button_adjust"});
    }

    @Override
    protected PreBindDataVo prefixHandlerBeforeBindData(EventObject args) {
        //封装基础信息
        PreBindDataVo preBindDataVo = super.prefixHandlerBeforeBindData(args);
        Long employee = HRJSONUtils
                .getLongValOfCustomParam(preBindDataVo.getFormShowParameter().getCustomParam("employee"));
        // A missing or zero id skips the query and the button switching, leaving button visibility
        // as the form defines it.
        if (null == employee || employee == 0) {
            return preBindDataVo;
        }
        CardViewCompareVo cardViewCompareVo = (new CardViewCompareVo("startdate,enddate",
                "job,joblevel,jobgrade", "",
                "jobscm,jobseq,jobfamily,jobclass,jobseq,variationtype,description",
                ""));
        //对初始字段进行转化
        List<String> fields = setChildFieldVo(new FieldTransVo(preBindDataVo.getDataMap(),cardViewCompareVo));
        // businessstatus is added when the derived fields lack it, both before and after
        // childPointModify, so it is queried whatever the card layout selects.
        if (!fields.contains("businessstatus")) {
            fields.add("businessstatus");
        }
        //从数据库规整数据。
        QFilter[] conFilter = {new QFilter("employee", "=", employee)};
        QueryDbVo queryDbVo = new QueryDbVo(conFilter, fields, "hrpi_empjobrel", "startdate desc, enddate desc");
        childPointModify(new CardBindDataDTO(getModel(), getView(), args, cardViewCompareVo, getTimeMap(), queryDbVo));
        List<String> extFields = setChildFieldVo(new FieldTransVo(preBindDataVo.getDataMap(),cardViewCompareVo));
        if (!extFields.contains("businessstatus")) {
            extFields.add("businessstatus");
        }
        queryDbVo.setFields(extFields);
        //从数据库中获取数据，并且进行关联赋值数据。
        List<Map<String, Object>> result = queryAndAssDataFromDb(queryDbVo);
        // 特殊类型字段的处理
        this.defineSpecial(new DefineSpecialVo(true, "shamedit_", null,
                null, null));
        // An empty result shows only the add button; one or more records show only the adjust
        // button.
        if (CollectionUtils.isEmpty(result)) {
            //没有任职数据时只显示新增按钮。
            this.getView().setVisible(Boolean.TRUE, new String[]{"button_add"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"button_adjust"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"button_add"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"button_adjust"});
        }
        return preBindDataVo;
    }

    @Override
    protected boolean customChangeLabelValue(BeforeCreatVo beforeCreatVo) {
        super.customChangeLabelValue(beforeCreatVo);
        //转化数据。
        Map<String, Object> dataMap = beforeCreatVo.getDataMap();
        Map<String, Object> labMap = beforeCreatVo.getLabMap();
        Map<String, String> relMap = beforeCreatVo.getRelMap();
        String labType = beforeCreatVo.getLabType();
        String field = (String) labMap.get("number");
        String relStr = this.transferType(field, dataMap);
        // Only head labels are rewritten, as display name, full-width colon and converted value,
        // with "-" for an empty value; other label types keep the base result even though
        // transferType runs for every label.
        if ("head".equals(labType)) {
            String displayName = (String) labMap.get("displayname");
            String number = (String) labMap.get("number");
            String value = HRStringUtils.isEmpty(relStr) ? "-" : relStr;
            String relLabStr = displayName + "：" + value;
            relMap.put(number, relLabStr);
        }
        return false;
    }


    /**
     * 特殊类型数据的返回
     * 设置内容边距并以弹窗方式查看
     *
     * @param defineSpecialVo defineSpecialVo
     */

    @Override
    protected Map<String, Object> defineSpecial(DefineSpecialVo defineSpecialVo) {
        // Adds a 30% content margin and dialog viewing on top of the base settings.
        Map<String, Object> timeMap = super.defineSpecial(defineSpecialVo);
        timeMap.put("margincontent", "30%");
        timeMap.put("viewshowdialog", "1");
        return timeMap;
    }


}
