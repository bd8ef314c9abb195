/*
 * Builds the card view of an employee's reporting-superior records from hrpi_empsuprel on top of
 * the AbstractCardDrawEdit card framework. Before binding, prefixHandlerBeforeBindData filters the
 * records by the depemp custom parameter and the file's status, loads them, and enriches each row
 * with the superior's avatar, employee number and position looked up in hrpi_empposorgrel.
 * loadCardAp then groups rows by report type and draws a grey header for each group. The header
 * shows the type name and permission-filtered action labels, and the base class draws each group's
 * cards. The label hooks fill and style head and content texts, and the page cache key editshow
 * carries the active report types from binding to later edit clicks.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.cardview;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.business.service.MultiViewTemplateService;
import kd.sdk.hr.hspm.common.ext.file.CardBindDataDTO;
import kd.sdk.hr.hspm.common.utils.CommonUtil;
import kd.sdk.hr.hspm.common.vo.AfterCreatVo;
import kd.sdk.hr.hspm.common.vo.BeforeCreatVo;
import kd.sdk.hr.hspm.common.vo.CardViewCompareVo;
import kd.sdk.hr.hspm.common.vo.CardViewVo;
import kd.sdk.hr.hspm.common.vo.ContentApVo;
import kd.sdk.hr.hspm.common.vo.DefineSpecialVo;
import kd.sdk.hr.hspm.common.vo.FieldTransVo;
import kd.sdk.hr.hspm.common.vo.PreBindDataVo;
import kd.sdk.hr.hspm.common.vo.QueryDbVo;
import kd.sdk.hr.hspm.common.vo.TextColorVo;
import kd.hr.hspm.formplugin.web.schedule.absbase.AbstractCardDrawEdit;
import kd.hr.hspm.formplugin.web.schedule.utils.ApCreateUtils;

/**
 * hrpi_empsuprel档案模型下卡片分组控制
 */
public class EmpSupRelCardPlugin extends AbstractCardDrawEdit {
    /**
     * Fields queried for every record and returned by setChildFieldVo. Arrays.asList gives a
     * fixed-size list, so the query step copies it into an ArrayList before adding columns,
     * because adding to this list directly would throw UnsupportedOperationException.
     */
    private List<String> FIXED_FIELDS = Arrays.asList("reporttype", "superior.headsculpture", "superior",
            "superioradminorg", "startdate", "enddate", "businessstatus");
    /**
     * Fields drawn in each card's head area, turned into label descriptors by buildStruct.
     */
    private List<String> HEAD_FIELDS = Arrays.asList("superior", "superiorempnumber");
    /**
     * Fields drawn in each card's content area; the startdate text is later replaced by a
     * start~end range in reSetOldTextValue.
     */
    private List<String> CONTENT_FIELDS = Arrays.asList("superioradminorg", "position", "startdate");

    /**
     * Report type id whose group is drawn first in loadCardAp and whose delete confirmation gets
     * the longer tip in handlerDel; it is compared by unboxing in one place and by Long.equals in
     * the other.
     */
    private Long REP_ID = 1010L;

    /**
     * Maps each action key of the butlab list to the permission item passed to CommonUtil.hasPerm
     * in buildRightAp; a key missing here would pass null as the item.
     */
    private static final Map<String, String> BUT_PERM_ITEM = new ImmutableMap.Builder<String, String>().
            put("edit", "4715a0df000000ac").
            put("del", "4715e1f1000000ac").
            put("expire", "0=KX5+RE6N4X").build();

    /**
     * Logger for date-parse, sort and delete-tip failures, which are caught and logged so the
     * drawing carries on.
     */
    private static final Log LOG = LogFactory.getLog(AbstractCardDrawEdit.class);

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Registers the refresh button so click() can redraw the view with updateView.
        addClickListeners("button_refresh");
    }

    /**
     * 获取数据库数据前的预处理，设置数据源的过滤条件
     *
     * @param args 卡片插件参数对象，供各父类使用
     * @return 业务人员自定义处理好后的界面参数对象
     */
    @Override
    protected PreBindDataVo prefixHandlerBeforeBindData(EventObject args) {
        // The base class builds the VO first; this override adds the record filter, the query and
        // the row enrichment on top of it.
        PreBindDataVo preBindDataVo = super.prefixHandlerBeforeBindData(args);
        //从卡片参数中获取相关数据
        Long depId = HRJSONUtils.getLongValOfCustomParam(preBindDataVo.getFormShowParameter().getCustomParam
                ("depemp"));
        // Without a positive depemp id this method queries nothing and returns the base VO
        // unchanged.
        if ((depId == null) || (depId == 0)) {
            return preBindDataVo;
        }
        // Marks under checkpkid in the page cache that a depemp id was present for this page.
        getView().getPageCache().put("checkpkid", "1");
        // fileenddate is the file's cutoff date string, used by buildFilter only when the file is
        // not active.
        String endDate = (String) preBindDataVo.getFormShowParameter().getCustomParam("fileenddate");

        //设置头部信息匹配字段和内容部分信息匹配字段
        CardViewCompareVo compareVo = new CardViewCompareVo("superior,superiorempnumber",
                null, "superioradminorg,reporttype,position,startdate");
        // The filter, the field list and the entity number are bundled into one QueryDbVo that is
        // used both for the timeline step and for the actual load.
        QFilter[] conFilter = buildFilter(preBindDataVo, depId, endDate);
        // The four extra columns add the superior employee's number and the id fields read by the
        // split and enrichment steps below.
        List<String> queryFieldList = new ArrayList<>(FIXED_FIELDS);
        queryFieldList.add("superioremployee.empnumber");
        queryFieldList.add("depemp.id");
        queryFieldList.add("superioremployee.id");
        queryFieldList.add("superiordepemp.position.id");
        QueryDbVo queryDbVo = new QueryDbVo(conFilter, queryFieldList, "hrpi_empsuprel");
        //处理全局时间轴信息
        childPointModify(new CardBindDataDTO(getModel(), getView(), args, compareVo, getTimeMap(), queryDbVo));
        // Registers the head and content field descriptors on the card view before the query runs.
        setChildFieldVo(new FieldTransVo(preBindDataVo.getDataMap(), compareVo));
        //加载并赋值数据
        queryAndAssDataFromDb(queryDbVo);

        // Rows now hold the queried values. They are split by superiordepemp_id: non-zero ids are
        // looked up by depemp, and rows with zero are looked up by superioremployee_id.
        List<Map<String, Object>> dataList = getDataList();
        List<Long> superiorDepId = dataList.stream().filter(map1 -> (Long) map1.get("superiordepemp_id") != 0L).map(map1 -> (Long) map1.get("superiordepemp_id")).collect(Collectors.toList());
        List<Long> noDepEmpIds = dataList.stream().filter(map1 -> (Long) map1.get("superiordepemp_id") == 0L).map(
                map1 -> (Long) map1.get("superioremployee_id")).collect(Collectors.toList());
        //只有有效的卡片才能进行编辑，因此会收集起来
        Map<String, String> typeMap = dataList.stream().filter(map1 -> "1".equals(map1.get("businessstatus"))).collect(Collectors.toMap(map1 -> String.valueOf(map1.get("reporttype_id")), map1 -> (String) map1.get("businessstatus"), (key1, key2) -> key1));

        //若无有效的则不允许编辑 防止汇报类型 对应 批量汇报关系同时全部无效的情况
        if (typeMap.size() > 0) {
            // Stored as JSON, keyed by reporttype_id as a string with value '1', one entry per
            // type that has at least one active record; for duplicates the first entry is kept.
            // beforeClick reads this to block edits on types missing from the map.
            getView().getPageCache().put("editshow", SerializationUtils.toJsonString(typeMap));
        }

        // Both lookups return an empty array for an empty id list, so buildNewDataList can always
        // stream them.
        DynamicObject[] depEmpDys = queryEmpPosorg(superiorDepId, "depemp");
        DynamicObject[] empDys = queryEmpPosorg(noDepEmpIds, "employee");
        // Argument order matters: the depemp results become the depemp-keyed map and the employee
        // results become the employee-keyed map.
        buildNewDataList(dataList, depEmpDys, empDys);

        // Invokes defineSpecial, whose override below adds the card layout and butlab entries to
        // the base map; the returned map is not used here.
        defineSpecial(new DefineSpecialVo(false, null, null, null
                , null));

        return preBindDataVo;
    }

    /**
     * Builds a single filter on the employee's depemp with initstatus 2 and datastatus 1, plus a
     * date window chosen by filebusinessstatus. For an active file ('1') it keeps businessstatus 1
     * records that end after today. Otherwise it keeps records whose startdate is on or before
     * fileenddate and whose enddate is on or after it.
     */
    private QFilter[] buildFilter(PreBindDataVo preBindDataVo, Long depId, String endDate) {
        QFilter qFilter = new QFilter("depemp", "=", depId);
        QFilter sFilter = new QFilter("initstatus", "=", "2");
        QFilter dFilter = new QFilter("datastatus", "=", "1");
        qFilter.and(sFilter).and(dFilter);
        String fileStatus = (String) preBindDataVo.getFormShowParameter().getCustomParam("filebusinessstatus");
        //若是激活态 则查询业务状态有效且结束日期大于当前日期的数据
        if("1".equals(fileStatus)){
            QFilter iFilter = new QFilter("businessstatus", "=", "1");
            // If building the date condition throws, the error is logged and the query runs
            // without the enddate bound.
            try {
                //选取操作时间就是当前日期
                QFilter edFilter = new QFilter("enddate", ">", HRDateTimeUtils.truncateDate(new Date()));
                qFilter.and(edFilter);
            } catch (Exception es) {
                LOG.error("parseError", es);
            }
            qFilter.and(iFilter);
        }
        else {
            // If parsing fileenddate throws, the error is logged and the query keeps only the
            // employee and status conditions.
            try {
                //档案截止日期在开始和结束日期之间的数据需要显示
                QFilter stFilter = new QFilter("startdate", "<=", HRDateTimeUtils.parseDate(endDate));
                QFilter edFilter = new QFilter("enddate", ">=",  HRDateTimeUtils.parseDate(endDate));
                qFilter.and(stFilter).and(edFilter);
            } catch (Exception es) {
                LOG.error("parseError", es);
            }
        }
        return new QFilter[]{qFilter};
    }

    /**
     * 卡片加载前最终的处理
     *
     * @param args
     * @param dataList
     */
    @Override
    protected void suffixHandlerBeforeBindData(EventObject args, List<Map<String, Object>> dataList) {
        super.suffixHandlerBeforeBindData(args, dataList);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String fileStatus = (String) formShowParameter.getCustomParam("filebusinessstatus");
        // The add button stays visible only for an active file ('1'); any other value, including a
        // missing parameter, hides it.
        if (!"1".equals(fileStatus)) {
            getView().setVisible(false, "button_add");
        }
    }

    /**
     * Replaces the plain card layout with one section per report type. Each section first gets a
     * header from setHeadAp and is then drawn by the base loadCardAp with only that type's rows.
     */
    @Override
    protected void loadCardAp(List<Map<String, Object>> dataList, FlexPanelAp contentAp, String contentApStr,
                              int outIndex, int maxSize) {
        //设置底板背景色为白色
        contentAp.setBackColor("#ffffff");
        //将数据根据汇报类型进行分组
        Map<Long, List<Map<String, Object>>> groupMap = dataList.stream()
                .collect(Collectors.groupingBy(map -> (Long) map.get("reporttype_id")));
        // Insertion order decides the drawing order: REP_ID first, then the other types sorted by
        // their number.
        LinkedHashMap<Long, List<Map<String, Object>>> dataGroupMap = new LinkedHashMap<>();
        Set<Long> repIds = groupMap.keySet();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_reportcoreltype");
        // Looks up the names and numbers of the report types present in the data. An empty result
        // leaves baseMap empty, so the headers fall back to the raw id.
        DynamicObject[] query = serviceHelper.query("id,name,number", new QFilter[]{new QFilter("id", "in", repIds)});
        Map<Long, String> baseMap = new HashMap<>(16);
        if ((query != null) && (query.length > 0)) {
            baseMap = Arrays.stream(query).collect(Collectors.toMap(appDy -> appDy.getLong("id"),
                    appDy -> appDy.getString("name")));
        }
        // The REP_ID group goes in first whenever it has rows, whether or not its type row was
        // found.
        List<Map<String, Object>> reportList = groupMap.get(REP_ID);
        if (!CollectionUtils.isEmpty(reportList)) {
            dataGroupMap.put(REP_ID, reportList);
        }

        if ((query != null) && (query.length > 0)) {
            List<DynamicObject> sortReportList = Arrays.stream(query).sorted(Comparator.comparing(dy -> dy.getString(
                    "number"))).collect(Collectors.toList());
            for (DynamicObject dy : sortReportList) {
                long pkId = dy.getLong("id");
                // Only types returned by the lookup get a group, so rows whose reporttype_id has
                // no hbpm_reportcoreltype row get no section. REP_ID is skipped here because it
                // was already placed.
                if (REP_ID != pkId) {
                    dataGroupMap.put(pkId, groupMap.get(pkId));
                }
            }
        }
        // idx is 1-based: setHeadAp drops the top margin for idx 1, and the base draw receives idx
        // and the group count. For example, groups REP_ID, A and B get idx 1, 2 and 3 with maxSize
        // 3.
        int idx = 1;
        for (Map.Entry<Long, List<Map<String, Object>>> temMap : dataGroupMap.entrySet()) {
            Long key = temMap.getKey();
            List<Map<String, Object>> tempData = temMap.getValue();
            try {
                // Within a group, cards are ordered by startdate and then by superiorempnumber. A
                // null or non-comparable key throws, which is logged while drawing continues.
                tempData.sort(Comparator.<Map<String, Object>, Comparable>comparing(map -> (Comparable) map.get(
                        "startdate")).thenComparing(map -> (Comparable) ((Map<String, Object>) map).get("superiorempnumber")));
            } catch (Exception ex) {
                LOG.error("sortDataError", ex);
            }
            setHeadAp(contentAp, key, baseMap, idx, tempData);
            super.loadCardAp(tempData, contentAp, contentApStr, idx, dataGroupMap.size());
            idx++;
        }

    }

    /**
     * 处理删除方法
     *
     * @param labelName
     */
    @Override
    protected void handlerDel(String labelName) {
        // Chooses the confirmation text from the label key. The fifth '_' segment is parsed as the
        // report type, and REP_ID gets the longer tip about the replacement superior. Parse
        // failures are logged and the default tip is kept. The labelName becomes the callback id
        // that customNewDelEntity parses after the user answers.
        String tip = ResManager.loadKDString("关系删除后，这段关系将不存在且无法恢复，是否确认删除？",
                "EmpSupRelCardPlugin_15", "hr-hspm-formplugin");
        if (HRStringUtils.isNotEmpty(labelName) && labelName.contains("_")) {
            String[] labArr = labelName.split("_");
            String repType = labArr[4];
            if (HRStringUtils.isNotEmpty(repType)) {
                try {
                    long repTypId = Long.parseLong(repType);
                    if (REP_ID.equals(repTypId)) {
                        tip = ResManager.loadKDString("关系删除后，这段关系将不存在且无法恢复，是否确认删除？" +
                                        " 删除后，将获取员工上级岗位的人员或者部门主要负责人为其上级，可刷新档案后进行查看。",
                                "EmpSupRelCardPlugin_14", "hr-hspm-formplugin");
                    }
                } catch (Exception ex) {
                    LOG.error("handlerDelError", ex);
                }
            }
        }
        getView().showConfirm(tip, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(labelName, this));
    }

    @Override
    protected void doSetCustomParam(FormShowParameter oldForm, String labelName, FormShowParameter form) {
        // After the base class sets its parameters, adds the entity, permission item and parent F7
        // property parameters to the form being opened.
        super.doSetCustomParam(oldForm, labelName, form);
        form.setCustomParam("customHREntityNumber", "hspm_erfilequery");
        form.setCustomParam("customHRPermItemId", "47150e89000000ac");
        form.setCustomParam("custom_parent_f7_prop", "affiliateadminorg");
    }

    /**
     * 确认删除后，按当前员工和汇报类型删除汇报关系
     *
     * @param messageBoxClosedEvent
     * @return
     */
    protected boolean customNewDelEntity(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The callback id is the labelName passed by handlerDel; its second-to-last '_' segment is
        // the report type id, so a key such as form_shamdel_7_99 gives 7.
        String key = messageBoxClosedEvent.getCallBackId();
        String[] splitLabelArr = key.split("_");
        String reportStr = splitLabelArr[splitLabelArr.length - 2];
        Long depId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("depemp"));
        List<Map<String, Object>> addSuperiorList = new ArrayList<>();
        Map<String, Object> saveMap = new HashMap<>(4);
        saveMap.put("depemp", depId);
        // The service receives only depemp and reporttype, not a record id; a non-numeric segment
        // makes Long.parseLong throw here.
        saveMap.put("reporttype", Long.parseLong(reportStr));
        addSuperiorList.add(saveMap);
        HrApiResponse<Map<String, Object>> response = (HrApiResponse<Map<String, Object>>) HRMServiceHelper
                .invokeHRMPService("hrpi", "IHRPIWorkRoleService", "delSuperior",
                        new Object[]{addSuperiorList});
        // Success shows a notification and redraws. On failure the service message is shown, and
        // true is returned either way.
        if (response.isSuccess()) {
            getView().showSuccessNotification(
                    ResManager.loadKDString("删除成功", "AbstractCardDrawEdit_5", "sdk-hr", new Object[0]));
            getView().updateView();
        } else {
            getView().showErrorNotification(response.getErrorMessage());
        }
        return true;
    }

    /**
     * 头部区域拼装
     *
     * @param contentAp
     * @param key
     * @param baseMap
     * @param idx
     * @param tempData
     */
    private void setHeadAp(FlexPanelAp contentAp, Long key, Map<Long, String> baseMap, int idx, List<Map<String,
            Object>> tempData) {
        // The header panel uses key headcustap<type> with parent contentap<type>, so each type's
        // header is distinct. The left side holds the type name and the right side holds the
        // action labels.
        FlexPanelAp tempContentAp = ApCreateUtils.createFlexAp("headcustap" + key, "contentap" + key);
        tempContentAp.setBackColor("#f5f5f5");
        tempContentAp.setHeight(new LocaleString("40px"));
        tempContentAp.setWidth(new LocaleString("100%"));
        String top = null;
        // The first section sits flush, and later sections get a 10px gap above.
        if (idx != 1) {
            top = "10px";
        }
        AttacheHandlerService.getInstance().setMargin(tempContentAp, top, "16px", "7px", null);
        tempContentAp.getItems().add(buildLeftAp(key, baseMap));
        String businessStatus = (String) (getView().getFormShowParameter().getCustomParam("businessstatus"));
        // Actions appear when showcardchg is set or the page's businessstatus is not '-1';
        // buildRightAp then applies the file-status and permission checks.
        String showLose = (String) getDefineSpecial("showcardchg");
        //变动卡片或非失效态时才显示操作按钮
        if (HRStringUtils.isNotEmpty(showLose) || !HRStringUtils.equals(businessStatus, "-1")) {
            tempContentAp.getItems().add(buildRightAp(key, baseMap, tempData));
        }
        //填充二级容器，用于存储的是字段面板
        contentAp.getItems().add(tempContentAp);
    }

    /**
     * 构建右侧面板内容
     *
     * @param key
     * @param baseMap
     * @param tempData
     * @return
     */
    private FlexPanelAp buildRightAp(Long key, Map<Long, String> baseMap, List<Map<String, Object>> tempData) {
        // Returns an empty right-aligned panel when no butlab list is set or the file is not
        // active ('1'). Otherwise it adds a clickable label for each permitted button in butlab
        // order, with a '|' separator before it when an earlier button was added.
        FlexPanelAp flexAp = ApCreateUtils.createOriginalFlexAp("headrightcustap" + key, "headrightcustap" + key);
        AttacheHandlerService.getInstance().setMargin(flexAp, null, null, null, "11px");
        flexAp.setJustifyContent("flex-end");

        String butStr = (String) getDefineSpecial("butlab");
        if (HRStringUtils.isEmpty(butStr)) {
            return flexAp;
        }
        String[] splitBut = butStr.split(",");
        String formId = (String) getDefineSpecial("formid");
        if (HRArrayUtils.isEmpty(splitBut)) {
            return flexAp;
        }
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String fileStatus = (String) formShowParameter.getCustomParam("filebusinessstatus");
        //档案非激活态时不能进行编辑等操作
        if (!"1".equals(fileStatus)) {
            return flexAp;
        }
        // recIds holds the indexes of buttons already added and is used only to decide separators.
        // For example, with butlab edit,expire,del and edit denied, expire gets no separator
        // because index 0 is absent, and del finds index 1 and gets one, giving expire | del.
        Set<Integer> recIds = new HashSet<>(4);
        for (int idx = 0; idx < splitBut.length; idx++) {
            String buttonKey = splitBut[idx];
            if (CommonUtil.hasPerm(formId, BUT_PERM_ITEM.get(buttonKey))) {
                //前面已添加过按钮时才添加竖线分隔
                if ((idx > 0) && (idx <= splitBut.length - 1)) {
                    //添加分隔线性面板组件
                    for (int nIdex = 0; nIdex < idx; nIdex++) {
                        if (recIds.contains(nIdex)) {
                            LabelAp cutAp = createSplitAp("cut_" + key + buttonKey, "|");
                            flexAp.getItems().add(cutAp);
                            break;
                        }
                    }
                }
                //采用可点击标签模拟操作按钮
                LabelAp opLabel = createOpLabel(key, "sham" + buttonKey + "_", "do_" + buttonKey, getButName
                        (buttonKey), tempData);
                flexAp.getItems().add(opLabel);
                recIds.add(idx);
            }
        }
        return flexAp;
    }

    /**
     * 拼接操作名称
     *
     * @param but
     * @return
     */
    private String getButName(String but) {
        // Maps a button key to its localized caption; any other key yields null, which becomes the
        // label's name.
        if ("edit".equals(but)) {
            return ResManager.loadKDString("修改", "EmpSupRelCardPlugin_8", "hr-hspm-formplugin");
        }
        if ("del".equals(but)) {
            return ResManager.loadKDString("删除", "EmpSupRelCardPlugin_17", "hr-hspm-formplugin");
        }
        if ("expire".equals(but)) {
            return ResManager.loadKDString("失效", "EmpSupRelCardPlugin_16", "hr-hspm-formplugin");
        }
        return null;
    }

    /**
     * 为操作项目赋值分隔线
     *
     * @param cut
     * @param value
     */
    private LabelAp createSplitAp(String cut, String value) {
        // Builds a thin grey '|' label with 8px margins on both sides, centred vertically between
        // the action labels.
        LabelAp cutAp = ApCreateUtils.createLabelAp(cut, value);
        cutAp.setHeight(new LocaleString("8px"));
        cutAp.setTextAlign("center");
        cutAp.setAlignSelf("center");
        cutAp.setForeColor("#cccccc");
        Style style = new Style();
        Margin margin = new Margin();
        style.setMargin(margin);
        margin.setLeft("8px");
        margin.setRight("8px");
        cutAp.setStyle(style);
        return cutAp;
    }

    /**
     * 构建操作选项
     *
     * @param key
     * @param opKeyStr
     * @param opKey
     * @param textName
     * @return
     */
    private LabelAp createOpLabel(Long key, String opKeyStr, String opKey, String textName,
                                  List<Map<String, Object>> tempData) {
        // The key format is entityId_sham<button>_<type>_<id>, where id is the first row's Long
        // id. When the group is empty or the id is not a Long, the type id is repeated instead.
        // beforeClick and customNewDelEntity read the type from the second-to-last '_' segment.
        LabelAp editAp = new LabelAp();
        String entityId = this.getView().getEntityId();
        String labelKey = entityId + "_" + opKeyStr + key + "_" + key;
        if (!CollectionUtils.isEmpty(tempData)) {
            Map<String, Object> dataMap = tempData.get(0);
            if (!HRMapUtils.isEmpty(dataMap)) {
                if (dataMap.get("id") instanceof Long) {
                    long dataId = (Long) dataMap.get("id");
                    labelKey = entityId + "_" + opKeyStr + key + "_" + dataId;
                }
            }
        }
        editAp.setId(labelKey);
        editAp.setKey(labelKey);
        editAp.setOperationKey(opKey);
        editAp.setFontSize(12);
        editAp.setHeight(new LocaleString("40px"));
        editAp.setLineHeight("40px");
        editAp.setClickable(true);
        editAp.setForeColor("themeColor");
        editAp.setName(new LocaleString(textName));
        return editAp;
    }

    /**
     * 构建左侧面板内容
     *
     * @param key
     * @param baseMap
     * @return
     */
    private FlexPanelAp buildLeftAp(Long key, Map<Long, String> baseMap) {
        // Builds a bold 14px title with 14px left padding that shows the report type name from
        // baseMap, or the numeric id when the name is missing or empty.
        FlexPanelAp tempContentLeftAp = ApCreateUtils.createOriginalFlexAp("headleftcustap" + key,
                "headleftcustap" + key);
        LabelAp labelAp = new LabelAp();
        labelAp.setId("label" + key);
        labelAp.setKey("label" + key);
        String repType = baseMap.get(key);
        if (HRStringUtils.isNotEmpty(repType)) {
            labelAp.setName(new LocaleString(repType));
        } else {
            labelAp.setName(new LocaleString(key + ""));
        }
        labelAp.setFontWeight("bold");
        labelAp.setFontSize(14);
        labelAp.setHeight(new LocaleString("40px"));
        labelAp.setLineHeight("40px");
        Style style = new Style();
        Padding padding = new Padding();
        padding.setLeft("14px");
        style.setPadding(padding);
        labelAp.setStyle(style);
        tempContentLeftAp.getItems().add(labelAp);
        return tempContentLeftAp;
    }


    /**
     * 构建最终展示的数据
     *
     * @param dataList
     * @param empDys
     * @param dys
     */
    private void buildNewDataList(List<Map<String, Object>> dataList, DynamicObject[] empDys, DynamicObject[] dys) {
        // With no rows, draws a no-data panel into contentap plus childPlanAp() and returns before
        // any enrichment.
        if (CollectionUtils.isEmpty(dataList)) {
            String contentApStr = childPlanAp();
            FlexPanelAp tempContentAp = ApCreateUtils.createFlexAp("contentap" + contentApStr, "contentap" +
                    contentApStr);
            tempContentAp.getItems().add(createNoDataPanel());
            MultiViewTemplateService.getInstance().setApToView(tempContentAp, "contentap" + contentApStr, getView());
            return;
        }
        // empDys comes from the depemp query and is keyed by depemp.id, while dys comes from the
        // employee query and is keyed by employee.id; for duplicate keys the first row is kept.
        Map<Long, DynamicObject> depEmpPostMap = Arrays.stream(empDys).collect(Collectors.toMap(appDy -> appDy
                .getLong("depemp.id"), appDy -> appDy, (v1, v2) -> v1));
        Map<Long, DynamicObject> employeePostMap = Arrays.stream(dys).collect(Collectors.toMap(appDy -> appDy
                .getLong("employee.id"), appDy -> appDy, (v1, v2) -> v1));
        for (Map<String, Object> data : dataList) {
            Object superiorObj = data.get("superior");
            Object superiorEmpObj = data.get("superioremployee");
            Long superEmpId = 0L;
            // superiorempnumber is taken from the superior employee and later used for sorting,
            // for the head label and for the tooltip.
            if (superiorEmpObj instanceof DynamicObject) {
                data.put("superiorempnumber", ((DynamicObject) superiorEmpObj).getString("empnumber"));
                superEmpId = ((DynamicObject) superiorEmpObj).getLong("id");
            }
            Object supDepObj = data.get("superiordepemp");
            Long depId = 0L;
            if (supDepObj instanceof DynamicObject) {
                DynamicObject superiorEmpObj1 = (DynamicObject) supDepObj;
                depId = superiorEmpObj1.getLong("id");
            }
            if (superiorObj instanceof DynamicObject) {
                DynamicObject supDy = (DynamicObject) superiorObj;
                String headPic = supDy.getString("headsculpture");
                // An empty avatar falls back to the default person image; otherwise the stored
                // path is expanded to a full URL for the image control.
                if (HRStringUtils.isEmpty(headPic)) {
                    headPic = "/images/pc/emotion/default_person_82_82.png";

                } else {
                    headPic = HRImageUrlUtil.getImageFullUrl(headPic);
                }
                data.put("superior.name", supDy.getString("name"));
                data.put("superior.headsculpture", headPic);
                // The position lookup prefers the superior's depemp record. When superiordepemp_id
                // is null or 0, it uses the employee's record instead, which the employee query
                // limits to primary assignments.
                DynamicObject mainEmpDy = depEmpPostMap.get(depId);
                if (data.get("superiordepemp_id") == null || ((Long) data.get("superiordepemp_id") == 0)) {
                    mainEmpDy = employeePostMap.get(superEmpId);
                }
                String stdFlag = "0";
                // When the record has no position name, the stdposition name is used and
                // positionflag becomes '1'. With no record, position keeps its queried value and
                // the flag stays '0'. Rows without a superior object get no positionflag at all.
                if (mainEmpDy != null) {
                    String postName = mainEmpDy.getString("position.name");
                    if (HRStringUtils.isEmpty(postName)) {
                        postName = mainEmpDy.getString("stdposition.name");
                        stdFlag = "1";
                    }
                    data.put("position", postName);
                }
                data.put("positionflag", stdFlag);
            }
        }
    }

    /**
     * 根据queryField按任职经历或员工查询任职信息
     *
     * @param superiorDepId
     * @param queryField
     * @return
     */
    private DynamicObject[] queryEmpPosorg(List<Long> superiorDepId, String queryField) {
        // An empty id list returns an empty array without querying. Otherwise it selects
        // current-version, datastatus 1, initstatus 2 rows of hrpi_empposorgrel whose queryField
        // is in the ids.
        if (CollectionUtils.isEmpty(superiorDepId)) {
            return new DynamicObject[0];
        }
        List<QFilter> customFilterList = new ArrayList<>();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_empposorgrel");
        customFilterList.add(new QFilter("iscurrentversion", "=", "1"));
        customFilterList.add(new QFilter("datastatus", "=", "1"));
        customFilterList.add(new QFilter("initstatus", "=", "2"));
        customFilterList.add(new QFilter(queryField, "in", superiorDepId));
        if ("employee".equals(queryField)) {
            // For employee lookups, mFilter (isprimary 1), already in the list, is extended with
            // the islatestrecord 1 and businessstatus 2 conditions, or-ed with businessstatus 1.
            QFilter mFilter = new QFilter("isprimary", "=", "1");
            customFilterList.add(mFilter);
            QFilter oneFilter = new QFilter("businessstatus", "=", "1");
            QFilter lFilter = new QFilter("islatestrecord", "=", "1");
            QFilter statusFilter = new QFilter("businessstatus", "=", "2");
            mFilter.and(lFilter.and(statusFilter).or(oneFilter));
        }
        return serviceHelper.query("employee.id,person.id,position,stdposition,depemp.id",
                customFilterList.toArray(new QFilter[0]));
    }

    /**
     * 处理需要转成文本的字段的具体处理，为了要给卡片填充基础信息
     *
     * @param fieldTransVo
     * @return
     */
    @Override
    protected List<String> setChildFieldVo(FieldTransVo fieldTransVo) {
        // Ignores its argument: it sets the head and content field descriptors on the card view
        // and returns FIXED_FIELDS.
        CardViewVo cardViewVo = new CardViewVo();
        cardViewVo.setHeadFields(buildStruct(HEAD_FIELDS));
        cardViewVo.setContentFields(buildStruct(CONTENT_FIELDS));
        setCardViewVo(cardViewVo);
        return FIXED_FIELDS;
    }

    /**
     * 便于非界面字段进行标签的创建
     *
     * @param list
     * @return
     */
    private List<Map<String, Object>> buildStruct(List<String> list) {
        // Each descriptor carries number, the view's entity id as formid and hrpi_empsuprel as
        // pnumber. Only superior, superioradminorg, startdate and enddate get a displayname; the
        // other fields have none.
        List<Map<String, Object>> retList = new ArrayList<>(list.size());
        for (String field : list) {
            Map<String, Object> tempMap = new HashMap<>(16);
            tempMap.put("number", field);
            tempMap.put("formid", getView().getEntityId());
            tempMap.put("pnumber", "hrpi_empsuprel");
            if ("superior".equals(field)) {
                tempMap.put("displayname", ResManager.loadKDString("汇报上级", "EmpSupRelCardPlugin_0",
                        "hr-hspm-formplugin"));
            } else if ("superioradminorg".equals(field)) {
                tempMap.put("displayname", ResManager.loadKDString("所属组织团队", "EmpSupRelCardPlugin_1",
                        "hr-hspm-formplugin"));
            } else if ("startdate".equals(field)) {
                tempMap.put("displayname", ResManager.loadKDString("开始日期",
                        "EmpSupRelCardPlugin_2", "hr-hspm-formplugin"));
            } else if ("enddate".equals(field)) {
                tempMap.put("displayname", ResManager.loadKDString("结束日期",
                        "EmpSupRelCardPlugin_3", "hr-hspm-formplugin"));
            }
            retList.add(tempMap);
        }
        return retList;
    }

    /**
     * 对当前字段标签是否允许创建，此处将业务状态标签记录为失效态则不创建
     *
     * @param beforeCreatVo
     * @return
     */
    @Override
    protected boolean createLabel(BeforeCreatVo beforeCreatVo) {
        // Returns true only for the businessstatus field when its value is not '1'; every other
        // field returns false.
        Map<String, Object> labMap = beforeCreatVo.getLabMap();
        Map<String, Object> dataMap = beforeCreatVo.getDataMap();
        String field = (String) labMap.get("number");
        if ("businessstatus".equals(field)) {
            String businessStatus = (String) dataMap.get(field);
            return !"1".equals(businessStatus);
        }
        return false;
    }

    /**
     * 对标签样式个性化处理业务人员可以根据自己字段获取到字段的信息
     *
     * @param afterCreatVo
     */
    @Override
    protected void customChangeLabelStyle(AfterCreatVo afterCreatVo) {
        // Text labels for businessstatus get a blue badge on a light blue background, 100px wide.
        // Head and content labels showing '-' are greyed, and content labels for organization and
        // position get an icon in their main panel.
        super.customChangeLabelStyle(afterCreatVo);
        Style style = afterCreatVo.getStyle();
        Map<String, Object> filedMap = afterCreatVo.getFiledMap();
        LabelAp fieldAp = afterCreatVo.getFieldAp();
        String labType = afterCreatVo.getLabType();
        if ("text".equals(labType)) {
            String field = (String) filedMap.get("number");
            if ("businessstatus".equals(field)) {
                setLabelColorStyle(new TextColorVo(style, fieldAp, "#5582F3",
                        "rgba(133,184,255,0.1)", "100px"));
            }
        } else if ("head".equals(labType)) {
            setEmptySplit(afterCreatVo);
        } else if ("content".equals(labType)) {
            String field = (String) filedMap.get("number");
            FlexPanelAp mainAp = afterCreatVo.getMainAp();
            setEmptySplit(afterCreatVo);
            if ("superioradminorg".equals(field)) {
                //所属组织团队添加组织icon
                createOrgOrPostPic(field, mainAp, "kdfont kdfont-bumen2");
            } else if ("position".equals(field)) {
                createOrgOrPostPic(field, mainAp, "kdfont kdfont-gongwenbao");
            }

        }
    }

    /**
     * Greys a label whose locale text is exactly '-', the placeholder that the value helpers write
     * for empty values.
     */
    private void setEmptySplit(AfterCreatVo afterCreatVo) {
        LabelAp fieldAp1 = afterCreatVo.getFieldAp();
        if (fieldAp1 != null) {
            LocaleString name = fieldAp1.getName();
            if (name != null) {
                String localeValue = name.getLocaleValue();
                if ("-".equals(localeValue)) {
                    fieldAp1.setForeColor("#999999");
                }
            }
        }
    }

    @Override
    protected void afterCreateLabel(AfterCreatVo afterCreatVo) {
        // Only head labels change: the superior name is left aligned with an 8px right margin, and
        // the employee number is left aligned at 65% width.
        super.afterCreateLabel(afterCreatVo);
        String labType = afterCreatVo.getLabType();
        Map<String, Object> filedMap = afterCreatVo.getFiledMap();
        String key = (String) filedMap.get("number");
        LabelAp fieldAp = afterCreatVo.getFieldAp();
        if ("head".equals(labType)) {
            if ("superior".equals(key)) {
                fieldAp.setTextAlign("left");
                Style style = new Style();
                Margin margin = new Margin();
                margin.setRight("8px");
                style.setMargin(margin);
                fieldAp.setStyle(style);
            } else if ("superiorempnumber".equals(key)) {
                fieldAp.setTextAlign("left");
                fieldAp.setWidth(new LocaleString("65%"));
            }
        }
    }

    /**
     * Returns false unconditionally for this card view.
     */
    protected boolean createSplit() {
        return false;
    }

    /**
     * 创建组织或岗位的矢量图标，通过面板嵌套矢量图形实现
     *
     * @param key
     * @param mainAp
     * @param fontClass
     */
    private void createOrgOrPostPic(String key, FlexPanelAp mainAp, String fontClass) {
        // Builds a fixed 20px panel that neither grows nor shrinks and holds a 15px theme-coloured
        // font icon; it is appended to the field's main panel with keys derived from the field
        // name.
        FlexPanelAp leftAp = ApCreateUtils.createOriginalFlexAp("lepicap" + key, "lepicap" + key);
        leftAp.setGrow(0);
        leftAp.setShrink(0);
        leftAp.setWidth(new LocaleString("20px"));
        leftAp.setWrap(false);
        AttacheHandlerService.getInstance().setMargin(leftAp, null, "6px", null, null);

        //添加矢量组件
        VectorAp vectorAp = new VectorAp();
        vectorAp.setKey("letterpic" + key);
        vectorAp.setName(new LocaleString("letterpic" + key));
        vectorAp.setfontClass(fontClass);
        vectorAp.setForeColor("themeColor");
        vectorAp.setWidth(new LocaleString("15px"));
        vectorAp.setHeight(new LocaleString("15px"));
        leftAp.getItems().add(vectorAp);
        mainAp.getItems().add(leftAp);
    }

    /**
     * 卡片项目点击事件监听
     *
     * @param evt
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Guards the edit action. For a shamedit_ label, the report type is taken from the key's
        // second-to-last '_' segment and looked up in the editshow cache. When the cache has
        // entries but none for this type, an error is shown and the click is cancelled. For
        // example, key form_shamedit_7_99 gives type 7, so the edit is blocked unless type 7 had
        // an active record at bind time.
        super.beforeClick(evt);
        if (evt.getSource() instanceof Label) {
            Label curClickLabel = (Label) evt.getSource();
            String operateKey = curClickLabel.getKey();
            if (operateKey.contains("shamedit_")) {
                String uniqueType = operateKey.split("_")[operateKey.split("_").length - 2];
                if (HRStringUtils.isEmpty(operateKey)) {
                    return;
                }
                String editCacheShow = getView().getPageCache().get("editshow");
                if (HRStringUtils.isNotEmpty(editCacheShow)) {
                    Map<String, String> cacheMap = (Map<String, String>) SerializationUtils.fromJsonString(editCacheShow, Map.class);
                    if ((cacheMap != null) && (cacheMap.size() > 0)) {
                        String str = cacheMap.get(uniqueType);
                        if (HRStringUtils.isEmpty(str)) {
                            getView().showErrorNotification(ResManager.loadKDString("该汇报关系已失效,不允许修改。",
                                    "EmpSupRelCardPlugin_9", "hr-hspm-formplugin"));
                            evt.setCancel(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object buttonObj = evt.getSource();
        if (buttonObj instanceof Button) {
            Button button = (Button) buttonObj;
            // The refresh button registered in registerListener calls updateView on the whole
            // view.
            if ("button_refresh".equals(button.getKey())) {
                getView().updateView();
            }
        }
    }

    /**
     * 构建自定义数据区域
     *
     * @param contentApVo
     */
    @Override
    protected void buildCustomData(ContentApVo contentApVo) {
        // Adds the superior's round 40px avatar to the card's field panel, using the headsculpture
        // value prepared in buildNewDataList, with a hover tooltip from buildShowParam. The panel
        // then takes 10% of the width inside the sub panel.
        super.buildCustomData(contentApVo);
        FlexPanelAp mainSubAp = contentApVo.getSubFieldPanelAp();
        FlexPanelAp originalFlexAp = contentApVo.getFieldPanelAp();
        int index = contentApVo.getIndex();
        Map<String, Object> dataMap = contentApVo.getDataMap();
        String pic = (String) dataMap.get("superior.headsculpture");
        ImageAp imageAp = new ImageAp();
        // The image key is suffixed with the card index so each card's avatar gets its own key.
        imageAp.setKey("superiorimagecard" + index);
        imageAp.setWidth(new LocaleString("40px"));
        imageAp.setHeight(new LocaleString("40px"));
        imageAp.setRadius("50%");
        imageAp.setImageKey(pic);
        //设置悬浮提示文字的相关信息
        Tips ctlTips = new Tips();
        ctlTips.setType("text");
        buildShowParam(dataMap, ctlTips);
        ctlTips.setShowIcon(false);
        ctlTips.setTriggerType("hover");
        ctlTips.setPlace("bottom");
        imageAp.setCtlTips(ctlTips);
        originalFlexAp.getItems().add(imageAp);
        originalFlexAp.setWidth(new LocaleString("10%"));
        mainSubAp.getItems().add(originalFlexAp);
    }

    private void buildShowParam(Map<String, Object> dataMap, Tips ctlTips) {
        // The tooltip title is the superior's name, two spaces and the employee number, each part
        // omitted when null. The content lists organization, position, start date and end date on
        // lines separated by \r\n.
        StringBuilder titleSb = new StringBuilder();
        if (dataMap.get("superior.name") != null) {
            titleSb.append(dataMap.get("superior.name").toString()).append("  ");
        }
        if (dataMap.get("superiorempnumber") != null) {
            titleSb.append(dataMap.get("superiorempnumber").toString());
        }
        ctlTips.setTitle(new LocaleString(titleSb.toString()));
        StringBuilder contentSb = new StringBuilder();
        contentSb.append(ResManager.loadKDString("所属组织团队：", "EmpSupRelCardPlugin_12", "hr-hspm-formplugin"))
                .append(transferType("superioradminorg", dataMap));
        contentSb.append("\r\n").append(ResManager.loadKDString("岗位：", "EmpSupRelCardPlugin_6", "hr-hspm-formplugin"))
                .append(transferType("position", dataMap));
        contentSb.append("\r\n").append(ResManager.loadKDString("开始日期：", "EmpSupRelCardPlugin_10", "hr-hspm-formplugin"))
                .append(transferType("startdate", dataMap, "hrpi_empsuprel"));
        // enddate is first formatted without the entity number to test for the open-ended
        // 2999-12-31 value, which is shown as the localized until-now text; any other end date is
        // reformatted with the entity number.
        String dateStr = transferType("enddate", dataMap);
        if ("2999-12-31".equals(dateStr)) {
            dateStr = ResManager.loadKDString("至今", "EmpSupRelCardPlugin_13", "hr-hspm-formplugin");
        } else {
            dateStr = transferType("enddate", dataMap, "hrpi_empsuprel");
        }
        contentSb.append("\r\n").append(ResManager.loadKDString("结束日期：", "EmpSupRelCardPlugin_11", "hr-hspm-formplugin"))
                .append(dateStr);
        ctlTips.setContent(new LocaleString(contentSb.toString()));
    }

    /**
     * Writes display text into relMap: head labels get the superior's name and number, and content
     * labels get the organization, position and date range. It always returns false.
     */
    @Override
    protected boolean customChangeLabelValue(BeforeCreatVo beforeCreatVo) {
        Map<String, Object> labMap = beforeCreatVo.getLabMap();
        String key = (String) labMap.get("number");
        Map<String, String> relMap = beforeCreatVo.getRelMap();
        Map<String, Object> dataMap = beforeCreatVo.getDataMap();
        if ("head".equals(beforeCreatVo.getLabType())) {
            if ("superior".equals(key)) {
                handleSuperiorName(key, relMap, dataMap);
            } else if ("superiorempnumber".equals(key)) {
                handleSuperiorNumber(key, relMap, dataMap);
            }
        } else if ("content".equals(beforeCreatVo.getLabType())) {
            reSetOldTextValue(key, relMap, dataMap);
        }
        return false;
    }

    /**
     * 对需要特殊处理的字段进行处理，组织+岗位
     *
     * @param key
     * @param relMap
     * @param dataMap
     */
    private void reSetOldTextValue(String key, Map<String, String> relMap, Map<String, Object> dataMap) {
        // Organization and position fall back to '-' when empty, and setEmptySplit then greys
        // them. startdate becomes start~end, with an end of 2999-12-31 replaced by the until-now
        // text. Other keys leave relMap untouched.
        switch (key) {
            case "superioradminorg":
            case "position":
                String text = transferType(key, dataMap);
                if (HRStringUtils.isEmpty(text)) {
                    text = "-";
                }
                relMap.put(key, text);
                break;
            case "startdate":
                //开始日期与结束日期合并显示
                String startDate = transferType(key, dataMap, "hrpi_empsuprel");
                String endDate = transferType("enddate", dataMap);
                if ("2999-12-31".equals(endDate)) {
                    endDate = ResManager.loadKDString("至今", "EmpSupRelCardPlugin_13", "hr-hspm-formplugin");
                } else {
                    endDate = transferType("enddate", dataMap, "hrpi_empsuprel");
                }
                relMap.put(key, startDate + "~" + endDate);
                break;
            default:
        }
    }

    private void handleSuperiorName(String key, Map<String, String> relMap, Map<String, Object> dataMap) {
        // Uses the name of the superior DynamicObject, or '-' when the value is not one.
        String supName = "-";
        Object perObj = dataMap.get(key);
        if (perObj instanceof DynamicObject) {
            DynamicObject perDy = (DynamicObject) perObj;
            supName = perDy.getString("name");
        }
        relMap.put(key, supName);
    }

    private void handleSuperiorNumber(String key, Map<String, String> relMap, Map<String, Object> dataMap) {
        // Prefers the superiorempnumber string filled in buildNewDataList. The number of a
        // DynamicObject value is used only when that string is empty, and '-' when both are empty.
        Object perObj = dataMap.get(key);
        String number = null;
        if (perObj instanceof DynamicObject) {
            DynamicObject perDy = (DynamicObject) perObj;
            number = perDy.getString("number");
        }
        String empNumber = (String) dataMap.get("superiorempnumber");
        if (HRStringUtils.isEmpty(empNumber)) {
            empNumber = number;
        }
        relMap.put(key, HRStringUtils.isEmpty(empNumber) ? "-" : empNumber);
    }


    /**
     * 卡级特殊部分的处理
     *
     * @param defineSpecialVo
     * @return
     */
    @Override
    protected Map<String, Object> defineSpecial(DefineSpecialVo defineSpecialVo) {
        // Adds card layout settings to the base map: card mode, 253px card width, 86% content
        // margin, and the reset, special-card, dialog and nesting flags. butlab fixes the action
        // order edit, expire, del that buildRightAp follows.
        Map<String, Object> timeMap = super.defineSpecial(defineSpecialVo);
        //设置当前是否需要进行卡片设置
        timeMap.put("card", "1");
        timeMap.put("cardwidth", "253px");
        timeMap.put("margincontent", "86%");
        //设置特殊页面内容值
        timeMap.put("resetap", Boolean.TRUE);
        //设置卡片插件需要获取当前特殊的卡片
        timeMap.put("specialcard", "specialcard");
        timeMap.put("viewshowdialog", "1");
        timeMap.put("nest", Boolean.TRUE);
        timeMap.put("butlab", "edit,expire,del");
        return timeMap;
    }

    /**
     * 操作响应前对部分操作进行自定义处理
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // do_lookhis opens the hspm_empsuprel list in a new main tab and passes along all of this
        // form's custom parameters.
        if ("do_lookhis".equals(operateKey)) {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            listShowParameter.setCustomParams(customParams);
            listShowParameter.setFormId("bos_list");
            listShowParameter.setBillFormId("hspm_empsuprel");
            getView().showForm(listShowParameter);
        }
    }

}
