/*
 * Loads the non-employment relation records of one employee from hrpi_empnonentrel into the card
 * view, newest start date first. The four constants feed assessAbleFields, which runs the
 * childPointModify extension point and derives the field list; the employee filter is attached
 * only afterwards, and records are viewed in a dialog.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.cardview;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.sdk.hr.hspm.common.ext.file.CardBindDataDTO;
import kd.sdk.hr.hspm.common.vo.CardViewCompareVo;
import kd.sdk.hr.hspm.common.vo.DefineSpecialVo;
import kd.sdk.hr.hspm.common.vo.FieldTransVo;
import kd.sdk.hr.hspm.common.vo.PreBindDataVo;
import kd.sdk.hr.hspm.common.vo.QueryDbVo;
import kd.hr.hspm.formplugin.web.schedule.absbase.AbstractCardDrawEdit;

/**
 * 员工非雇佣关系信息。
 */
public class EmpNonEntRelCardPlugin extends AbstractCardDrawEdit {
    /**
     * Comma-separated field names for the time, header, text and content label groups; TEXT_FIELDS
     * is empty, so that group gets no field.
     */
    private static final String TIME_FIELDS = "startdate,enddate";
    private static final String HEAD_FIELDS = "enterprise";
    private static final String TEXT_FIELDS = "";
    private static final String CONTENT_FIELDS = "empnumber,startdate,enddate,laborreltype,variationtype,laborrelstatus,"
            + "description,lastworkdate";

    @Override
    protected PreBindDataVo prefixHandlerBeforeBindData(EventObject args) {
        //封装基础信息
        PreBindDataVo preBindDataVo = super.prefixHandlerBeforeBindData(args);
        QueryDbVo queryDbVo = new QueryDbVo();
        queryDbVo.setEntityId("hrpi_empnonentrel");
        queryDbVo.setOrderBy("startdate desc, sysenddate desc");
        List<String> fields = assessAbleFields(preBindDataVo.getDataMap(), args, queryDbVo);
        // islatestrecord is added only when missing, while iscurrentversion is appended every
        // time.
        if (!fields.contains("islatestrecord")) {
            fields.add("islatestrecord");
        }
        fields.add("iscurrentversion");

        Long empId = HRJSONUtils
                .getLongValOfCustomParam(preBindDataVo.getFormShowParameter().getCustomParam("employee"));
        // This check comes after assessAbleFields, so the extension point has already run, with
        // queryDbVo holding no filters or fields, even when a missing or zero id returns here.
        if (null == empId || empId == 0L) {
            return preBindDataVo;
        }

        //从数据库规整数据。
        QFilter[] conFilter = {new QFilter("employee", "=", empId)};
        queryDbVo.setFields(fields);
        queryDbVo.setFilters(conFilter);
        //从数据库中获取数据，并且进行关联赋值数据。
        queryAndAssDataFromDb(queryDbVo);

        // 特殊类型字段的处理
        this.defineSpecial(new DefineSpecialVo(true, "shamedit_", null, null, null));
        return preBindDataVo;
    }

    /**
     * 特殊类型数据的返回
     * 设置以弹窗方式查看
     *
     * @param dsVo defineSpecialVo
     */

    @Override
    protected Map<String, Object> defineSpecial(DefineSpecialVo dsVo) {
        Map<String, Object> defineMap = super.defineSpecial(dsVo);
        defineMap.put("viewshowdialog", "1");
        return defineMap;
    }

    /**
     * 设置字段
     *
     * @param tabMap    元数据信息
     * @param args      参数
     * @param queryDbVo 查询参数
     * @return 字段
     */
    private List<String> assessAbleFields(Map<String, Object> tabMap, EventObject args, QueryDbVo queryDbVo) {
        CardViewCompareVo cardViewCompareVo = (new CardViewCompareVo(TIME_FIELDS, HEAD_FIELDS, TEXT_FIELDS,
                CONTENT_FIELDS, null));
        childPointModify(new CardBindDataDTO(getModel(), getView(), args, cardViewCompareVo, getTimeMap(), queryDbVo));
        //对初始字段进行转化
        return setChildFieldVo(new FieldTransVo(tabMap, cardViewCompareVo));
    }


}
