package kd.sdk.hr.hspm.business.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizResult;
import kd.sdk.hr.hspm.common.dto.DrawFormFieldDto;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.sdk.hr.hspm.common.utils.CommonUtil;
import kd.sdk.hr.hspm.common.utils.ParamAnalysisUtil;
import kd.sdk.hr.hspm.common.utils.PersonModelUtil;

/**
 * 档案页面的公共处理：页签参数、卡片样式、删除与删除后的通知、头像保存
 */
public class AttacheHandlerService {

    private static final AttacheHandlerService INSTANCE = new AttacheHandlerService();

    private static final Log LOGGER = LogFactory.getLog(AttacheHandlerService.class);

    /**
     * 字段同步到系统用户的实体（人员联系方式）
     */
    private static final Set<String> SYNC_USER_ENTITIES = Collections.singleton("hrpi_percontact");

    public static AttacheHandlerService getInstance() {
        return INSTANCE;
    }

    /**
     * 页签配置（页面参数 params）；未传时只有当前页面为 pagenumber、无分组
     *
     * @param formShowParameter 页面参数
     * @param entityId          当前页面
     */
    public Map<String, Object> getPageCustomParam(FormShowParameter formShowParameter, String entityId) {
        Map<String, Object> params = ParamAnalysisUtil.getParams(formShowParameter);
        if (params == null) {
            params = new HashMap<>(4);
            params.put("pagenumber", entityId);
            params.put("groups", new ArrayList<>());
        }
        return params;
    }

    /**
     * 页签配置中的表单：key 为 pagenumber（页面）或 dialogpagenumber（弹窗）；未配置时弹窗用页面本身
     *
     * @param view     当前页面
     * @param key      配置项
     * @param isDialog 是否弹窗
     */
    public String getRealFormId(IFormView view, String key, boolean isDialog) {
        Map<String, Object> params = getPageCustomParam(view.getFormShowParameter(), view.getEntityId());
        String formId = (String) params.get(key);
        if (HRStringUtils.isEmpty(formId) && isDialog) {
            formId = (String) params.get("pagenumber");
        }
        return formId;
    }

    /**
     * 是否档案主页面（页面参数 ismain 为 "1"）
     */
    public boolean judgeIsMain(FormShowParameter formShowParameter) {
        return "1".equals(String.valueOf((Object) formShowParameter.getCustomParam("ismain")));
    }

    /**
     * 页面是否有该容器
     */
    public static boolean containFlex(IFormView view, String key) {
        return view.getControl(key) instanceof Container;
    }

    /**
     * 数据 id 是否不在页面缓存的已展示数据中（缓存为 id 集合的 JSON）；无缓存时不拦截。
     * id 为 0 时取页面参数 pkid（弹窗编辑的数据）
     *
     * @return true 为拦截
     */
    public boolean checkPkId(IFormView view, long pkId, String cacheKey) {
        String cached = view.getPageCache().get(cacheKey);
        if (HRStringUtils.isEmpty(cached)) {
            return false;
        }
        Object pkIdParam = view.getFormShowParameter().getCustomParam("pkid");
        long checkedId = pkId == 0L && pkIdParam != null ? Long.parseLong(pkIdParam.toString()) : pkId;
        List<Object> ids = SerializationUtils.fromJsonString(cached, List.class);
        return ids.stream().noneMatch(id -> String.valueOf(id).equals(String.valueOf(checkedId)));
    }

    /**
     * 证件图片面的专门名称；无专门名称时为 null
     */
    public Tuple<Boolean, String> getCardCNByEN(String imageStr, String displayName, String number) {
        return null;
    }

    public Style setMargin(ControlAp ap, String top, String right, String bottom, String left) {
        Margin margin = new Margin();
        setSides(Arrays.asList(margin::setTop, margin::setRight, margin::setBottom, margin::setLeft), top, right, bottom, left);
        Style style = new Style();
        style.setMargin(margin);
        ap.setStyle(style);
        return style;
    }

    public Style setPadding(ControlAp ap, String top, String right, String bottom, String left) {
        Padding padding = new Padding();
        setSides(Arrays.asList(padding::setTop, padding::setRight, padding::setBottom, padding::setLeft), top, right, bottom, left);
        Style style = new Style();
        style.setPadding(padding);
        ap.setStyle(style);
        return style;
    }

    public Style setBorder(ControlAp ap, String top, String right, String bottom, String left) {
        Border border = new Border();
        setSides(Arrays.asList(border::setTop, border::setRight, border::setBottom, border::setLeft), top, right, bottom, left);
        Style style = new Style();
        style.setBorder(border);
        ap.setStyle(style);
        return style;
    }

    private static void setSides(List<Consumer<String>> setters, String... values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                setters.get(i).accept(values[i]);
            }
        }
    }

    /**
     * 按 id 删除实体的数据
     *
     * @param ids      数据 id
     * @param entityId 实体标识
     * @param isCard   是否卡片页发起
     * @return success：是否全部删除
     */
    public Map<String, Object> invokeDel(List<Long> ids, String entityId, Boolean isCard) {
        int count = new HRBaseServiceHelper(entityId).deleteByFilter(new QFilter[]{new QFilter("id", "in", ids)});
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", count == ids.size());
        result.put("count", count);
        return result;
    }

    public static boolean isSuccess(Map<String, Object> resultMap) {
        return resultMap != null && Boolean.TRUE.equals(resultMap.get("success"));
    }

    public void invokeRemoveAttachment(String formId, Object pkId, String uid) {
        AttachmentServiceHelper.remove(formId, pkId, uid);
    }

    /**
     * 删除的数据中字段同步到系统用户的人员
     *
     * @param entityId       实体标识
     * @param pkPersonIdMap  数据 id 与人员 id
     */
    public List<Long> validateSyncFieldsDelChange(String entityId, Map<Long, Long> pkPersonIdMap) {
        return SYNC_USER_ENTITIES.contains(entityId) ? new ArrayList<>(pkPersonIdMap.values()) : Collections.emptyList();
    }

    /**
     * 把人员的变更同步到其系统用户
     */
    public void sendChangeInfoSyncToSysUser(List<Long> personIds) {
        HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "syncPersonToUser", new Object[]{personIds});
    }

    /**
     * 记录删除的变动：每条被删数据（person.id、boid、sourcevid）一条变动记录
     *
     * @param rows     被删数据
     * @param entityId 实体标识
     * @param formId   发起页面
     */
    public void sendHpfsChgDeleteRecord(DynamicObject[] rows, String entityId, String formId) {
        List<Map<String, Object>> records = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("person", row.get("person.id"));
            record.put("entity", entityId);
            record.put("boid", row.get("boid"));
            record.put("sourcevid", row.get("sourcevid"));
            record.put("formid", formId);
            record.put("changetype", "delete");
            records.add(record);
        }
        HRMServiceHelper.invokeHRMPService("hpfs", "IHPFSPersonChgService", "saveChgRecords", new Object[]{records});
    }

    /**
     * 保存人员头像
     *
     * @param personId 人员 id
     * @param newValue 头像路径
     */
    public void saveHeadsCulpture(String personId, Object newValue) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_person");
        DynamicObject person = helper.loadSingle(Long.valueOf(personId));
        person.set("headsculpture", newValue);
        helper.updateOne(person);
    }

    /**
     * 卡片上小数展示一位时的舍入方式：年限字段按年限的舍入方式，其余四舍五入
     *
     * @param key 字段全名
     */
    public RoundingMode getRoundingMode(String key) {
        return key != null && key.contains("year") ? BusinessUtils.getBusiYearRoundingMode() : RoundingMode.HALF_UP;
    }

    /**
     * 移除数据的全部附件
     *
     * @param entityId 实体标识
     * @param pkId     数据 id
     */
    public void removeAllAttachment(String entityId, Object pkId) {
        for (Map<String, Object> attachment : AttachmentServiceHelper.getAttachments(entityId, pkId, "attachmentpanel")) {
            invokeRemoveAttachment(entityId, pkId, (String) attachment.get("uid"));
        }
    }

    /**
    /**
     * 保存或更新档案数据，并按需关闭页面：type 为 0（修改）时只保存与载入时不同的数据；
     * 没有要保存的数据时视为成功；保存出错时提示并返回 null
     *
     * @param view       当前页面
     * @param attachMap  实体与要保存的数据
     * @param closeView  保存后是否关闭页面
     * @param entityName 实体标识（跨实体保存为 across_entity）
     * @param type       0 修改，1 新增，2 跨实体保存，其它值不比较直接保存；页面缓存了操作型事务（键为页面标识）时，
     *                   非修改的保存为人事变动，结果的 data 为变动结果（变动记录 id）
     */
    public Map<String, Object> invokeSaveOrUpdate(IFormView view, Map<String, DynamicObjectCollection> attachMap, boolean closeView,
                                                  String entityName, String type) {
        if ("0".equals(type)) {
            attachMap = handlerFieldValueChange(view, attachMap, null);
        }
        if (attachMap == null || attachMap.isEmpty()) {
            HashMap<String, Object> retMap = new HashMap<>(4);
            retMap.put("success", Boolean.TRUE);
            if (closeView) {
                closeView(view, retMap, view.getParentView());
            }
            return retMap;
        }
        Map<String, Object> resultMap;
        try {
            // 页面缓存了操作型事务时，新增与调整按人事变动保存
            resultMap = view.getPageCache().get(view.getEntityId()) != null && !"0".equals(type) ? invokePersonChange(attachMap)
                    : invokeSaveOrUpdate(attachMap);
        } catch (RuntimeException exc) {
            LOGGER.error("AttachInvokeSaveException", exc);
            view.showErrorNotification(ResManager.loadKDString("“保存”时调用中台服务出现异常，请联系管理员。", "AbstractFormDrawEdit_3", "hr-hspm-formplugin"));
            return null;
        }
        if (closeView) {
            closeView(view, resultMap, view.getParentView());
        }
        return resultMap;
    }

    /**
     * 保存各实体的数据：有 id 的更新；无 id 而 boid 有当前版本数据的更新该数据；其余新增（新数据的 boid 为其 id，
     * 未标状态的为生效的当前版本）。
     * 有 boid 的当前版本数据保存后，同一 boid 的其它当前版本不再是当前版本
     *
     * @param attachMap 按实体要保存的数据
     * @return success 与 data（每个实体一项：entity 与保存的 ids）
     */
    public Map<String, Object> invokeSaveOrUpdate(Map<String, DynamicObjectCollection> attachMap) {
        List<Map<String, Object>> data = new ArrayList<>(attachMap.size());
        for (Map.Entry<String, DynamicObjectCollection> entry : attachMap.entrySet()) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entry.getKey());
            List<Long> ids = new ArrayList<>(entry.getValue().size());
            DataEntityPropertyCollection properties = MetadataServiceHelper.getDataEntityType(entry.getKey()).getProperties();
            boolean hasBoId = properties.containsKey("boid");
            for (DynamicObject dynamicObject : entry.getValue()) {
                if (hasBoId && dynamicObject.getLong("id") == 0L && dynamicObject.getLong("boid") != 0L) {
                    DynamicObject current = helper.queryOne("id", new QFilter[]{new QFilter("boid", "=", dynamicObject.getLong("boid")),
                            new QFilter("iscurrentversion", "=", "1")});
                    if (current != null) {
                        dynamicObject.set("id", current.getLong("id"));
                    }
                }
                if (dynamicObject.getLong("id") == 0L) {
                    dynamicObject.set("id", ORM.create().genLongId(entry.getKey()));
                }
                if (hasBoId && dynamicObject.getLong("boid") == 0L) {
                    dynamicObject.set("boid", dynamicObject.getLong("id"));
                    // 新的业务数据未标状态时为生效的当前版本
                    if (properties.containsKey("datastatus") && HRStringUtils.isEmpty(dynamicObject.getString("datastatus"))) {
                        dynamicObject.set("datastatus", "1");
                        dynamicObject.set("iscurrentversion", Boolean.TRUE);
                    }
                }
                helper.updateOne(dynamicObject);
                if (hasBoId && properties.containsKey("iscurrentversion") && dynamicObject.getBoolean("iscurrentversion")) {
                    // 同一 boid 只有一个当前版本：新版本保存后，原当前版本不再是当前版本
                    for (DynamicObject old : helper.query("id", new QFilter[]{new QFilter("boid", "=", dynamicObject.getLong("boid")),
                            new QFilter("id", "!=", dynamicObject.getLong("id")), new QFilter("iscurrentversion", "=", "1")})) {
                        old.set("iscurrentversion", Boolean.FALSE);
                        helper.updateOne(old);
                    }
                }
                ids.add(dynamicObject.getLong("id"));
            }
            HashMap<String, Object> entityResult = new HashMap<>(4);
            entityResult.put("entity", entry.getKey());
            entityResult.put("ids", ids);
            data.add(entityResult);
        }
        Map<String, Object> resultMap = new HashMap<>(4);
        resultMap.put("success", Boolean.TRUE);
        resultMap.put("data", data);
        return resultMap;
    }

    /**
     * 只留下与页面载入时（页面缓存“实体oldDbData”与“实体queryFields”）不同的数据；没有载入记录的实体全部保留。
     * 跨实体时页面字段为“实体-字段”；基础资料按“字段_id”比较
     *
     * @param view         当前页面
     * @param attachMap    实体与要保存的数据
     * @param acrossEntity 是否跨实体（非空为是）
     */
    public Map<String, DynamicObjectCollection> handlerFieldValueChange(IFormView view, Map<String, DynamicObjectCollection> attachMap,
                                                                        String acrossEntity) {
        Map<String, DynamicObjectCollection> retMap = new HashMap<>(16);
        DynamicObject dataEntity = view.getModel().getDataEntity();
        for (Map.Entry<String, DynamicObjectCollection> entry : attachMap.entrySet()) {
            String entityName = entry.getKey();
            String content = view.getPageCache().get(entityName + "oldDbData");
            String fields = view.getPageCache().get(entityName + "queryFields");
            if (HRStringUtils.isEmpty(content) || HRStringUtils.isEmpty(fields)) {
                retMap.put(entityName, entry.getValue());
                continue;
            }
            Map<String, Object> pageDbData = SerializationUtils.fromJsonString(content, Map.class);
            List<String> queryFields = SerializationUtils.fromJsonString(fields, List.class);
            DynamicObjectCollection changed = new DynamicObjectCollection();
            for (DynamicObject dynamicObject : entry.getValue()) {
                for (String field : queryFields) {
                    IDataEntityProperty property = dynamicObject.getDynamicObjectType().getProperties().get(field);
                    String name = HRStringUtils.isNotEmpty(acrossEntity) ? entityName + "-" + field : field;
                    if (property == null || !pageDbData.containsKey(name)) {
                        continue;
                    }
                    String pageName = property instanceof BasedataProp ? name + "_id" : name;
                    Object pageValue = dataEntity.getDynamicObjectType().getProperties().containsKey(pageName) ? dataEntity.get(pageName) : null;
                    if (!CommonUtil.customObjectEquals(pageValue, pageDbData.get(name), "yyyy-MM-dd")) {
                        changed.add(dynamicObject);
                        break;
                    }
                }
            }
            if (!changed.isEmpty()) {
                retMap.put(entityName, changed);
            }
        }
        return retMap;
    }

    /**
     * 保存后关闭页面并刷新父页面；保存失败时父页面提示失败原因
     *
     * @param view       当前页面
     * @param resultMap  保存结果
     * @param parentView 父页面
     */
    public void closeView(IFormView view, Map<String, Object> resultMap, IFormView parentView) {
        if (!isSuccess(resultMap)) {
            parentView.showErrorNotification((String) resultMap.get("message"));
            return;
        }
        if (parentView != null) {
            parentView.updateView();
            view.sendFormAction(parentView);
        }
        view.close();
    }

    /**
     * 跨实体页面的字段配置：字段标识改为“实体-字段”（pnumber 为空时用 entityId），并标记为跨实体，
     * 写回页面参数 params；已是“实体-字段”的不再改
     *
     * 一人一条的实体：页面参数 pkid 未给时，取人员（页面参数 person）该实体当前版本的数据 id
     *
     * @param formShowParameter 页面参数
     * @param entityId          页面的实体；为 across_entity 时只取已处理的配置
     * @return 处理后的页签配置，未传 params 时为 null
     */
    public Map<String, Object> buildUniqueParam(FormShowParameter formShowParameter, String entityId) {
        Long personId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("person"));
        if (formShowParameter.getCustomParam("pkid") == null && personId != null && personId != 0L
                && PersonModelUtil.getClassification(entityId) != null) {
            DynamicObject row = new HRBaseServiceHelper(entityId).queryOne("id", new QFilter[]{
                    new QFilter("person.id", "=", personId), new QFilter("iscurrentversion", "=", "1")});
            if (row != null) {
                formShowParameter.setCustomParam("pkid", String.valueOf(row.getPkValue()));
            }
        }
        Map<String, Object> params = ParamAnalysisUtil.getParams(formShowParameter);
        if (params == null) {
            return null;
        }
        List<Map<String, Object>> groups = ParamAnalysisUtil.getGroups(params);
        for (Map<String, Object> group : groups == null ? Collections.<Map<String, Object>>emptyList() : groups) {
            List<Map<String, Object>> fields = ParamAnalysisUtil.getFields(group);
            for (Map<String, Object> field : fields == null ? Collections.<Map<String, Object>>emptyList() : fields) {
                String number = (String) field.get("number");
                String pnumber = field.get("pnumber") != null || "across_entity".equals(entityId) ? (String) field.get("pnumber") : entityId;
                if (number != null && !number.contains("-") && pnumber != null) {
                    field.put("number", pnumber + "-" + number);
                }
                field.put("pnumber", pnumber);
                field.put("across_entity", "across_entity");
            }
        }
        formShowParameter.setCustomParam("params", SerializationUtils.toJsonString(params));
        return params;
    }

    /**
     * 录入校验：填写了值的字段（不含忽略的字段），文本长度或数值超出配置的最小值（min）、最大值（max）时不合法；
     * 返回提示，都合法时为空串（必录由页面的字段校验）
     *
     * @param view           当前页面
     * @param model          页面数据
     * @param drawFormFields 字段配置
     * @param ignoreSet      不校验的字段
     * @param acrossEntity   是否跨实体
     */
    public String checkIllegalInput(IFormView view, IDataModel model, List<DrawFormFieldDto> drawFormFields, Set<String> ignoreSet,
                                    String acrossEntity) {
        List<String> illegalNames = new ArrayList<>();
        DynamicObject dataEntity = model.getDataEntity();
        for (DrawFormFieldDto field : drawFormFields) {
            String key = field.getField();
            if (ignoreSet != null && ignoreSet.contains(key) || !dataEntity.getDynamicObjectType().getProperties().containsKey(key)) {
                continue;
            }
            Object value = dataEntity.get(key);
            if (CommonUtil.objIsEmpty(value) || !(value instanceof CharSequence || value instanceof Number)) {
                continue;
            }
            BigDecimal size = value instanceof Number ? new BigDecimal(value.toString()) : BigDecimal.valueOf(value.toString().length());
            if (outOfRange(size, field.getMinSize(), -1) || outOfRange(size, field.getMaxSize(), 1)) {
                illegalNames.add(field.getName());
            }
        }
        return illegalNames.isEmpty() ? "" : String.format(ResManager.loadKDString("“%s”超出允许的范围，请修改。", "AttacheHandlerService_0",
                "hr-hspm-business"), String.join("、", illegalNames));
    }

    private static boolean outOfRange(BigDecimal size, String limit, int side) {
        return HRStringUtils.isNotEmpty(limit) && size.compareTo(new BigDecimal(limit)) == side;
    }

    /**
     * 表单页的公共按钮（保存、取消、编辑）由插件监听点击
     */
    public void commonBtnReg(IFormView view, AbstractFormPlugin plugin) {
        for (String key : new String[]{"btnsave", "btncancel", "edit"}) {
            Control control = view.getControl(key);
            if (control != null) {
                control.addClickListener(plugin);
            }
        }
    }

    /**
     * 嵌在档案主页面中的表单页：内容容器不留内边距
     */
    public void setMainPageStyle(IFormView view) {
        Map<String, Object> padding = new HashMap<>(4);
        padding.put("l", "0px");
        padding.put("r", "0px");
        Map<String, Object> style = new HashMap<>(4);
        style.put("p", padding);
        Map<String, Object> metadata = new HashMap<>(4);
        metadata.put("s", style);
        view.updateControlMetadata("container", metadata);
    }

    /**
     * 保存数据的附件：各附件面板中尚未绑定到数据的附件绑定到数据
     *
     * @param formId         实体
     * @param pkId           数据 id
     * @param appId          应用（未用）
     * @param attachmentInfo 附件面板标识与附件
     */
    public void invokeAttachment(String formId, Long pkId, String appId, Map<String, Object> attachmentInfo) {
        for (Map.Entry<String, Object> panel : attachmentInfo.entrySet()) {
            List<Map<String, Object>> attachments = (List<Map<String, Object>>) panel.getValue();
            if (attachments == null) {
                continue;
            }
            Set<String> bound = new HashSet<>();
            AttachmentServiceHelper.getAttachments(formId, pkId, panel.getKey()).forEach(attachment -> bound.add(String.valueOf(attachment.get("uid"))));
            List<Map<String, Object>> newAttachments = new ArrayList<>();
            for (Map<String, Object> attachment : attachments) {
                if (!bound.contains(String.valueOf(attachment.get("uid")))) {
                    newAttachments.add(attachment);
                }
            }
            AttachmentServiceHelper.upload(formId, pkId, panel.getKey(), newAttachments);
        }
    }

    /**
     * 按人事变动保存：数据保存后记一条变动记录，每条数据一行明细（实体、变动方式 0 新增 1 修改（有 id 或业务对象 id）、变动后 id）
     *
     * @return success 与 data（变动结果）
     */
    public Map<String, Object> invokePersonChange(Map<String, DynamicObjectCollection> attachMap) {
        Map<DynamicObject, String> chgModes = new LinkedHashMap<>();
        attachMap.values().forEach(objects -> objects.forEach(object -> chgModes.put(object,
                object.getLong("id") == 0L && (!object.getDynamicObjectType().getProperties().containsKey("boid") || object.getLong("boid") == 0L) ? "0" : "1")));
        invokeSaveOrUpdate(attachMap);
        long recordId = ORM.create().genLongId("hpfs_chgrecord");
        List<Map<String, Object>> records = new ArrayList<>(chgModes.size());
        for (Map.Entry<String, DynamicObjectCollection> entry : attachMap.entrySet()) {
            for (DynamicObject object : entry.getValue()) {
                Map<String, Object> record = new LinkedHashMap<>();
                record.put("recordid", recordId);
                record.put("entity", entry.getKey());
                record.put("chgmode", chgModes.get(object));
                record.put("idafter", object.getLong("id"));
                record.put("changetype", "save");
                records.add(record);
            }
        }
        HRMServiceHelper.invokeHRMPService("hpfs", "IHPFSPersonChgService", "saveChgRecords", new Object[]{records});
        Map<String, Object> resultMap = new HashMap<>(4);
        resultMap.put("success", Boolean.TRUE);
        resultMap.put("data", new PerChgBizResult(recordId));
        return resultMap;
    }

    /**
     * 操作型事务的字段限制：按实体、字段给出限制方式 limittype（0 取值范围：valuefixed、valrange、valrange_tag；
     * 1 按变动方式 chgtype），取自操作型事务规则 hpfs_chgactionrule
     *
     * @param params chgActionId：操作型事务 id
     * @return success、data（实体 → 字段 → 限制），未配置操作型事务时 success 为 false 与 errorMsg
     */
    public Map<String, Object> getActionPersonalChange(Map<String, Object> params) {
        Map<String, Object> resultMap = new HashMap<>(4);
        Long actionId = HRJSONUtils.getLongValOfCustomParam(params.get("chgActionId"));
        if (actionId == null || actionId == 0L) {
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("errorMsg", ResManager.loadKDString("未配置操作型事务，请联系管理员。", "AttacheHandlerService_1", "hr-hspm-business"));
            return resultMap;
        }
        Map<String, Map<String, Map<String, Object>>> data = new LinkedHashMap<>();
        for (DynamicObject rule : new HRBaseServiceHelper("hpfs_chgactionrule").query("entity,field,limittype,valuefixed,valrange,valrange_tag,chgtype",
                new QFilter[]{new QFilter("action", "=", actionId)})) {
            Map<String, Object> limit = new LinkedHashMap<>();
            for (String key : new String[]{"limittype", "valuefixed", "valrange", "valrange_tag", "chgtype"}) {
                limit.put(key, rule.getString(key));
            }
            data.computeIfAbsent(rule.getString("entity"), entity -> new LinkedHashMap<>()).put(rule.getString("field"), limit);
        }
        resultMap.put("success", Boolean.TRUE);
        resultMap.put("data", data);
        return resultMap;
    }

    /**
     * 档案适用的多视图方案：启用的方案中档案类型与档案相同的，自定义方案先于预置方案，同类按 id；
     * 没有时为未限定档案类型的默认方案，也没有时为 0
     *
     * @param view       当前页面
     * @param erFileId   档案 id
     * @param erFile     档案
     * @param sceneId    场景标识（页面与客户端）
     * @param clientType 客户端类型
     * @param ruleParams 规则的附加参数（本规则不用）
     * @param isPreview  是否预览（本规则不用）
     * @return 是否匹配到规则，及方案 id
     */
    public Tuple<Boolean, Long> handleRuleEngine(IFormView view, long erFileId, DynamicObject erFile, String sceneId,
                                                 String clientType, Map<String, Object> ruleParams, boolean isPreview) {
        DynamicObject file = new HRBaseServiceHelper("hspm_ermanfile").queryOne("filetype", erFileId);
        Object fileType = file == null || file.getDynamicObject("filetype") == null ? null : file.getDynamicObject("filetype").getPkValue();
        long defaultCnfId = 0L;
        for (DynamicObject plan : new HRBaseServiceHelper("hspm_multiviewconfig").query("id,erfiletype,issyspreset",
                new QFilter[]{new QFilter("enable", "=", "1")}, "issyspreset,id")) {
            DynamicObject planType = plan.getDynamicObject("erfiletype");
            if (planType == null) {
                defaultCnfId = defaultCnfId != 0L ? defaultCnfId : plan.getLong("id");
            } else if (planType.getPkValue().equals(fileType)) {
                return Tuple.create(Boolean.TRUE, plan.getLong("id"));
            }
        }
        return Tuple.create(Boolean.FALSE, defaultCnfId);
    }

    /**
     * 保存的数据中是否有要同步到系统用户的实体
     *
     * @param attachMap 按实体要保存的数据
     * @param personId  人员 id
     * @param isUpdate  是否保存（非删除）
     */
    public boolean validateSyncFieldsUpdateChange(Map<String, DynamicObjectCollection> attachMap, Long personId,
                                                  boolean isUpdate) {
        return personId != null && attachMap.keySet().stream().anyMatch(SYNC_USER_ENTITIES::contains);
    }

    /**
     * 记录保存的变动：每条数据一条，boid 在修改之列的为修改，其余为新增
     *
     * @param attachMap   按实体保存的数据
     * @param updateBoIds 修改的数据的 boid
     * @param formId      发起页面
     */
    public void sendHpfsChgSaveOrUpdateRecord(Map<String, DynamicObjectCollection> attachMap, Set<Long> updateBoIds,
                                              String formId) {
        List<Map<String, Object>> records = new ArrayList<>();
        attachMap.forEach((entityId, rows) -> rows.forEach(row -> {
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("person", row.getDataEntityType().getProperties().containsKey("person") ? row.get("person.id") : null);
            record.put("entity", entityId);
            record.put("boid", row.get("boid"));
            record.put("formid", formId);
            record.put("changetype", updateBoIds.contains(row.getLong("boid")) ? "update" : "insert");
            records.add(record);
        }));
        HRMServiceHelper.invokeHRMPService("hpfs", "IHPFSPersonChgService", "saveChgRecords", new Object[]{records});
    }
}
