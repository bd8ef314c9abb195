/*
 * Builds a card-style tab listing an employee's current tutor records from hrpi_emptutor, newest
 * first. Before data binding it reads the employee id and the params value from the show parameter
 * and leaves the tab empty if either is missing. Otherwise it builds the field list, runs
 * childPointModify, rebuilds the fields, loads the rows and adds card display settings. While rows
 * load, supplementDataList caches the tutor ids under "tutors" in the page cache and fills in
 * company, admin org and position text from each tutor's main info. doSetCustomParam later passes
 * that cached list to forms opened from the tab.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.cardview;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.formplugin.web.schedule.service.BusinessService;
import kd.sdk.hr.hspm.common.ext.file.CardBindDataDTO;
import kd.sdk.hr.hspm.common.vo.CardViewCompareVo;
import kd.sdk.hr.hspm.common.vo.DefineSpecialVo;
import kd.sdk.hr.hspm.common.vo.FieldTransVo;
import kd.sdk.hr.hspm.common.vo.PreBindDataVo;
import kd.sdk.hr.hspm.common.vo.QueryDbVo;
import kd.hr.hspm.formplugin.web.schedule.absbase.AbstractCardDrawEdit;

/**
 *  设置带导师信息页签（卡片式页签）
 *
 */
public class EmpTutorCardPlugin extends AbstractCardDrawEdit {
    /**
     * Used only in customDelEntity, to log how many rows were deleted.
     */
    private static final Log LOGGER = LogFactory.getLog(EmpTutorCardPlugin.class);

    @Override
    protected PreBindDataVo prefixHandlerBeforeBindData(EventObject args) {
        PreBindDataVo preBindDataVo = super.prefixHandlerBeforeBindData(args);
        String tabInfo = (String) preBindDataVo.getFormShowParameter().getCustomParam("params");
        Long  employeeId = HRJSONUtils.getLongValOfCustomParam(preBindDataVo.getFormShowParameter().getCustomParam("employee"));
        // The tab needs a non-null, non-zero employee id and a non-empty params value; without
        // them binding goes on with no card data.
        if(employeeId == null || employeeId == 0L ||
                HRStringUtils.isEmpty(tabInfo)){
            return preBindDataVo;
        }
        // The head field is tutor; the three text fields are not columns read here but are put
        // into each row by supplementDataList.
        CardViewCompareVo compareVo = new CardViewCompareVo(null, "tutor", null, "companytext,adminorgtext,positiontext", null);
        List<String> fields = setChildFieldVo(new FieldTransVo(preBindDataVo.getDataMap(), compareVo));
        //过滤条件
        QFilter[] conFilter = new QFilter[]{new QFilter("employee", "=", employeeId), new QFilter("iscurrentversion", "=", "1")};
        QueryDbVo queryDbVo = new QueryDbVo(conFilter, fields, "hrpi_emptutor", "createtime desc");
        //卡片视图 子实体点数据
        CardBindDataDTO cardBindDataDTO = new CardBindDataDTO(getModel(), getView(), args, compareVo, getTimeMap(), queryDbVo);
        childPointModify(cardBindDataDTO);

        // The field list is rebuilt from the same data map and compareVo after childPointModify
        // has run, and the query then uses this list.
        List<String> extFields = setChildFieldVo(new FieldTransVo(preBindDataVo.getDataMap(), compareVo));
        queryDbVo.setFields(extFields);
        //组装数据到model视图
        queryAndAssDataFromDb(queryDbVo);
        //组装一些页签特殊参数
        defineSpecial(new DefineSpecialVo(false, null, null, "shamedit_", "shamdel_"));
        return preBindDataVo;
    }
    @Override
    protected void doSetCustomParam(FormShowParameter oldForm, String labelName, FormShowParameter form) {
        super.doSetCustomParam(oldForm, labelName, form);
        // Reads the tutor ids cached by supplementDataList; when the cache entry is missing or
        // empty the form still gets an empty list, not null.
        String tutorsStr = this.getView().getPageCache().get("tutors");
        List<Long> cacheTutor = new ArrayList<Long>(10);
        if (HRStringUtils.isNotEmpty(tutorsStr)) {
            cacheTutor = SerializationUtils.fromJsonString(tutorsStr, List.class);
        }
        form.setCustomParam("tutors", cacheTutor);
    }

    @Override
    protected boolean customDelEntity(Long pkId, String entityName) {
        // The superclass result is ignored; this method returns true once the delete has run.
        super.customDelEntity(pkId, entityName);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        // Matches on boid, so every row whose boid equals pkId is deleted and delCount can be more
        // than one.
        QFilter delQf = new QFilter("boid", "in", pkId);
        int delCount = serviceHelper.deleteByFilter(new QFilter[]{delQf});
        LOGGER.warn(MessageFormat.format("customDelEntityData====>{0}", delCount));
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "AbstractCardDrawEdit_5", "sdk-hr", new Object[0]));
        this.getView().updateView();
        return true;
    }

    @Override
    protected void supplementDataList(QueryDbVo queryDbVo, List<Map<String, Object>> result) {
        super.supplementDataList(queryDbVo, result);
        if (CollectionUtils.isEmpty(result)) {
            return;
        }
        // Keeps only rows that have a tutor and keeps duplicates, so two records for tutor 7 give
        // [7, 7].
        List<Long> tutorPersonId = result.stream().filter(map -> (DynamicObject) map.get("tutor") != null).map(map -> ((DynamicObject) map.get("tutor")).getLong("id")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(tutorPersonId)) {
            return;
        }
        // The cache is written only when at least one tutor exists; otherwise a list cached
        // earlier stays in place.
        getView().getPageCache().put("tutors", SerializationUtils.toJsonString(tutorPersonId));
        // The result is keyed by the tutor id as a string, which is why the lookup below uses
        // String.valueOf.
        Map<String, Map<String, Object>> tutorMainMap = BusinessService.getInstance().queryMainInfo(tutorPersonId);
        for (Map<String, Object> retMap : result) {
            DynamicObject tutorDy = (DynamicObject) retMap.get("tutor");
            if (tutorDy == null) {
                continue;
            }
            long tmpTutorId = tutorDy.getLong("id");
            Map<String, Object> mainMap = tutorMainMap.get(String.valueOf(tmpTutorId));
            // A tutor with no main info leaves that row's three text fields as they were.
            if (HRMapUtils.isEmpty(mainMap)) {
                continue;
            }
            // apositiontype picks where the position text comes from: 1 uses position, 2 uses job
            // and 0 uses stdposition; any other value leaves it empty.
            String postType = (String) mainMap.get("apositiontype");
            String postText = "";
            if(("1").equals(postType)){
                postText = (String)mainMap.get("position");
            }
            else if(("2").equals(postType)){
                postText = (String)mainMap.get("job");
            }
            else if(("0").equals(postType)){
                postText = (String)mainMap.get("stdposition");
            }
            retMap.put("companytext", mainMap.get("company"));
            retMap.put("adminorgtext", mainMap.get("adminorg"));
            retMap.put("positiontext", postText);
        }
    }
    /**
     * 定义参数配置
     */
    @Override
    protected Map<String, Object> defineSpecial(DefineSpecialVo defineSpecialVo) {
        // Adds card-view settings to the map from the superclass; unlike the other card tabs, no
        // attach or dyfield entries are set.
        Map<String, Object> timeMap = super.defineSpecial(defineSpecialVo);
        timeMap.put("card", "1");//卡片视图标识
        timeMap.put("cardwidth", "340px"); //css样式
        timeMap.put("margincontent", "96%");
        timeMap.put("resetap", Boolean.TRUE);
        timeMap.put("viewshowdialog", "1");
        return timeMap;
    }

}
