/*
 * List plugin that shows rows for the depemp passed as a custom show parameter, restricted to
 * datastatus "1". beforePackageData walks each page and records, per row id, whether the end date
 * should be shown. packageData then reads that map and blanks the enddate cell for hidden rows.
 * The shared map means beforePackageData must run for a page before its cells are packaged.
 */
package kd.hr.hspm.formplugin.web.schedule.plugin.list;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DateColumnDesc;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 查看单据列表页插件
 */
public class EmpSupRelListPlugin extends HRDataBaseList {

    /**
     * Maps row id to true when the end date is shown and false when it is hidden.
     */
    Map<Long, Boolean> idVsEndDateIsVisibleMap = Maps.newHashMapWithExpectedSize(20);

    public void setFilter(SetFilterEvent e){
        //查询条件仅查询对应的归属部门员工当前数据
        Object depEmpId = getView().getFormShowParameter().getCustomParam("depemp");
        e.getQFilters().add(new QFilter("depemp", "=",depEmpId));
        e.getQFilters().add(new QFilter("datastatus","in",new String[]{"1"}));
        // Rows sort by report type number, then latest end date first, then earliest start date.
        e.setOrderBy("reporttype.number asc,enddate desc,startdate asc");
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Only the report type F7 in the filter container is limited to records whose enable is
        // "1".
        if ("reporttype.name".equals(fieldName)) {
            QFilter enableFilter = new QFilter("enable", "=", "1");
            args.getCustomQFilters().add(enableFilter);
        }

    }

    public void beforePackageData(BeforePackageDataEvent e){
        DynamicObjectCollection pageDataCol = e.getPageData();
        for (DynamicObject pageData : pageDataCol){
            long id =pageData.getLong("id");
            Date endDate = pageData.getDate("enddate");
            // A row with no end date is marked visible.
            if(Objects.isNull(endDate)){
                idVsEndDateIsVisibleMap.put(id,true);
            }else{
                // Both dates are compared as yyyy-MM-dd strings, so the time of day is ignored.
                // Any end date on the same calendar day as getDate2999 is hidden.
                String endDateStr = HRDateTimeUtils.format(endDate, "yyyy-MM-dd");
                String lastDayStr = HRDateTimeUtils.format(HisEffDateCommonService.getInstance().getDate2999(null), "yyyy-MM-dd");
                if(lastDayStr.equals(endDateStr)){
                    idVsEndDateIsVisibleMap.put(id,false);
                }else {
                    idVsEndDateIsVisibleMap.put(id,true);
                }
            }
        }
    }

    public void packageData(PackageDataEvent e){
        Object source = e.getSource();
        if (source instanceof DateColumnDesc) {
            DateColumnDesc colum = (DateColumnDesc)e.getSource();
            if ("enddate".equals(colum.getKey())) {
                Long id = e.getRowData().getLong("id");
                Boolean endDateIsVisible =  idVsEndDateIsVisibleMap.get(id);
                // This relies on beforePackageData having stored an entry for this id.
                if(!endDateIsVisible){
                    // A null format value blanks the displayed end date for this row.
                    e.setFormatValue(null);
                }
            }
        }

    }

}
