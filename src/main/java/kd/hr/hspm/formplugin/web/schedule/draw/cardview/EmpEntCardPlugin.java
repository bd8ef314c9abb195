/*
 * Builds the employment card for one employee. prefixHandlerBeforeBindData reads the employee id
 * from the form's custom parameters, puts the record count and the first current record's dates
 * into the page cache, and loads the hrpi_empentrel history through the base class.
 * customChangeLabelValue later rebuilds the servicelength label through calServiceLength, which
 * reads those page-cache keys, so binding has to have filled them for the stored dates and period
 * to be used. defineSpecial marks records to be viewed in a dialog.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.cardview;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.domian.handler.CalServiceLengthHandler;
import kd.sdk.hr.hspm.common.ext.file.CardBindDataDTO;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.sdk.hr.hspm.common.vo.BeforeCreatVo;
import kd.sdk.hr.hspm.common.vo.CardViewCompareVo;
import kd.sdk.hr.hspm.common.vo.DefineSpecialVo;
import kd.sdk.hr.hspm.common.vo.FieldTransVo;
import kd.sdk.hr.hspm.common.vo.PreBindDataVo;
import kd.sdk.hr.hspm.common.vo.QueryDbVo;
import kd.hr.hspm.formplugin.web.schedule.absbase.AbstractCardDrawEdit;

/**
 * 员工雇佣信息
 */
public class EmpEntCardPlugin extends AbstractCardDrawEdit  {
    private static final Log LOGGER = LogFactory.getLog(EmpEntCardPlugin.class);

    @Override
    protected PreBindDataVo prefixHandlerBeforeBindData(EventObject args) {
        //封装基础信息
        PreBindDataVo preBindDataVo = super.prefixHandlerBeforeBindData(args);
        Long employeeId = HRJSONUtils
                .getLongValOfCustomParam(preBindDataVo.getFormShowParameter().getCustomParam("employee"));
        // A missing or zero id returns the base result untouched, so nothing is queried, counted
        // or cached.
        if (null == employeeId || employeeId == 0) {
            return preBindDataVo;
        }
        CardViewCompareVo cardViewCompareVo = (new CardViewCompareVo("startdate,enddate",
                "enterprise", "",
                "empnumber,lastworkdate,laborreltype,laborrelstatus,servicelength,adjustlength,isprobation,description",
                ""));
        //对初始字段进行转化
        List<String> fields = setChildFieldVo(new FieldTransVo(preBindDataVo.getDataMap(),cardViewCompareVo));
        //从数据库规整数据。
        QFilter[] conFilter = {new QFilter("employee.id", "=", employeeId)};
        // This separate query, narrowed to the current version with initstatus 2, only feeds the
        // count label and the page cache; the displayed history below is loaded with conFilter
        // alone.
        QFilter currentVersion = new QFilter("iscurrentversion", "=", "1");
        QFilter initStatusFilter = new QFilter("initstatus", "=", "2");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_empentrel");
        //只取当前版本、初始化状态为2的数据
        DynamicObject[] query = serviceHelper
                .query("id,employee.mid,startdate,enddate,labrelstatusprd.id", new QFilter[]{conFilter[0], currentVersion, initStatusFilter});
        if (HRArrayUtils.isNotEmpty(query)) {
            // The count goes to the label's text when totaltext is a Label control, otherwise into
            // the model field of that name.
            if (getControl("totaltext") instanceof Label) {
                Label total = (Label) getControl("totaltext");
                total.setText(String.valueOf(query.length));
            } else {
                getModel().setValue("totaltext", query.length);
            }
            // Values come from the first returned row. starttimecache holds the start date as
            // epoch milliseconds so calServiceLength can rebuild a Date with Long.parseLong;
            // prdcache and enddatecache decide that method's end date.
            getView().getPageCache().put("midcache", query[0].getString("employee.mid"));
            getView().getPageCache().put("startdatecache", query[0].getString("startdate"));
            getView().getPageCache().put("starttimecache", query[0].getDate("startdate").getTime() + "");
            getView().getPageCache().put("enddatecache", query[0].getString("enddate"));
            getView().getPageCache().put("prdcache", query[0].getString("labrelstatusprd.id"));
        }
        // serviceagescheme and boid are not label fields, but calServiceLength reads them from
        // each row's data map, so they must be queried.
        fields.add("serviceagescheme");
        fields.add("boid");
        QueryDbVo queryDbVo = new QueryDbVo(conFilter, fields, "hrpi_empentrel", "startdate desc, sysenddate desc");
        // childPointModify gets the same queryDbVo before the load runs, so any change it makes to
        // filters, fields or order applies to that load.
        childPointModify(new CardBindDataDTO(getModel(), getView(), args, cardViewCompareVo, getTimeMap(), queryDbVo));
        //从数据库中获取数据，并且进行关联赋值数据。
        queryAndAssDataFromDb(queryDbVo);
        List<String> extFields = setChildFieldVo(new FieldTransVo(preBindDataVo.getDataMap(),cardViewCompareVo));
        queryDbVo.setFields(extFields);
        // 特殊类型字段的处理
        this.defineSpecial(new DefineSpecialVo(true, "shamedit_", null,
                "shamedit_", null));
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
     * Only the servicelength label is rewritten: the value is recalculated into dataMap, formatted
     * by transferType and stored in relMap as display name, a full-width colon and the value, with
     * "-" when empty, e.g. "Service length：-". Other labels keep the base class result.
     */
    @Override
    protected boolean customChangeLabelValue(BeforeCreatVo beforeCreatVo) {
        super.customChangeLabelValue(beforeCreatVo);
        //赋值工龄。
        Map<String, Object> dataMap = beforeCreatVo.getDataMap();
        Map<String, Object> labMap = beforeCreatVo.getLabMap();
        Map<String, String> relMap = beforeCreatVo.getRelMap();
        String field = (String) labMap.get("number");

        if ("servicelength".equals(field)) {
            //重新计算工龄。
            calServiceLength(dataMap);
            String relStr = transferType(field, dataMap);
            String displayName = (String) labMap.get("displayname");
            String number = (String) labMap.get("number");
            String value = HRStringUtils.isEmpty(relStr) ? "-" : relStr;
            String relLabStr = String.join("：", displayName, value);
            relMap.put(number, relLabStr);
        }
        return false;
    }

    /**
     * Writes servicelength into dataMap; without a start date it is 0. For serviceagescheme "2" it
     * takes the CalServiceLengthHandler.calcEmpentrelContinuation entry keyed by the cached
     * employee.mid, ignoring adjustlength and leaving dataMap unchanged when the mid is missing or
     * has no entry. Otherwise it is adjustlength (null counts as zero) plus
     * BusinessUtils.calcYearsDiff up to today, or up to the cached end date when the cached period
     * id is 1020; e.g. an adjustment of 1.5 plus a difference of 3 gives 4.5.
     */
    private void calServiceLength(Map<String, Object> dataMap) {
        //判断工龄方案：方案2走CalServiceLengthHandler的延续计算，需要boid；其他走BusinessUtils的逻辑。
        Timestamp startdate = (Timestamp) dataMap.get("startdate");
        BigDecimal adjustlength = (BigDecimal) dataMap.get("adjustlength");
        if (null == adjustlength) {
            adjustlength = BigDecimal.ZERO;
        }
        if (null == startdate) {
            dataMap.put("servicelength", 0);
            return;
        }
        String scheme = (String) dataMap.get("serviceagescheme");
        if ("2".equals(scheme)) {
            Long boId = (Long) dataMap.get("boid");
            String mid = getView().getPageCache().get("midcache");
            String startTimeCache = getView().getPageCache().get("starttimecache");
            if (HRStringUtils.isEmpty(mid)) {
                return;
            }
            HRBaseServiceHelper empEntHelper = new HRBaseServiceHelper("hrpi_empentrel");
            // An unsaved record carrying only employee, startdate and boid is handed to the
            // handler; its start date comes from the page cache, not from dataMap.
            DynamicObject empEntDy = empEntHelper.generateEmptyDynamicObject();
            Long employeeId = HRJSONUtils
                    .getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("employee"));
            HRBaseServiceHelper empHelper = new HRBaseServiceHelper("hrpi_employee");
            empEntDy.set("employee", empHelper.loadSingle(employeeId));
            //雇佣开始日期取页面缓存的值
            try {
                empEntDy.set("startdate", new Date(Long.parseLong(startTimeCache)));
            } catch (Exception es) {
                LOGGER.error("parseErr", es);
            }
            empEntDy.set("boid", boId);
            Map<Long, BigDecimal> serLenMap = CalServiceLengthHandler
                    .calcEmpentrelContinuation(Collections.singletonList(empEntDy), "1", "1");
            BigDecimal serLen = serLenMap.get(Long.parseLong(mid));
            if (null != serLen) {
                dataMap.put("servicelength", serLen);
            }
        } else {
            Date endDate = new Date();
            String prdStr = getView().getPageCache().get("prdcache");
            if (HRStringUtils.isNotEmpty(prdStr) && 1020L == Long.parseLong(prdStr)) {
                String endDateStr = getView().getPageCache().get("enddatecache");
                try {
                    // If the cached end date cannot be parsed, the error is logged and today stays
                    // as the end date.
                    endDate = HRDateTimeUtils.parseDate(endDateStr);
                } catch (Exception es) {
                    LOGGER.error("parseDateErr", es);
                }
            }
            dataMap.put("servicelength",
                    adjustlength.add(BusinessUtils.calcYearsDiff(endDate, new Date(startdate.getTime()))));
        }

    }

    protected String getOpenPageName() {
        return "hspm_revempentrel";
    }

    protected String getEntityName() {
        return "hrpi_empentrel";
    }
}
