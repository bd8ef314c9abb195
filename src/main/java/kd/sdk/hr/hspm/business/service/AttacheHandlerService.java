package kd.sdk.hr.hspm.business.service;

import kd.sdk.hr.hspm.common.dto.DrawFormFieldDto;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.sdk.hr.hspm.common.utils.PersonModelUtil;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.common.utils.ParamAnalysisUtil;

/**
 * 档案页面的公共处理：页签参数、卡片样式、删除与删除后的通知、头像保存
 */
public class AttacheHandlerService {

    private static final AttacheHandlerService INSTANCE = new AttacheHandlerService();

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
     * 数据 id 是否不在页面缓存的已展示数据中（缓存为 id 集合的 JSON）；无缓存时不拦截
     *
     * @return true 为拦截
     */
    public boolean checkPkId(IFormView view, long pkId, String cacheKey) {
        String cached = view.getPageCache().get(cacheKey);
        if (HRStringUtils.isEmpty(cached)) {
            return false;
        }
        List<Object> ids = SerializationUtils.fromJsonString(cached, List.class);
        return ids.stream().noneMatch(id -> String.valueOf(id).equals(String.valueOf(pkId)));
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
     * 页面上必录的字段（忽略的除外）未填时的提示，都已填时为 null
     *
     * @param view         页面
     * @param model        页面数据
     * @param fields       页面上的字段
     * @param ignoreSet    不校验的字段
     * @param acrossEntity 跨实体页面时不为空
     */
    public String checkIllegalInput(IFormView view, IDataModel model, List<DrawFormFieldDto> fields, Set<String> ignoreSet,
                                    String acrossEntity) {
        List<String> names = new ArrayList<>();
        for (DrawFormFieldDto field : fields) {
            if (!field.isMustInput() || ignoreSet.contains(field.getField())
                    || !model.getDataEntity().getDataEntityType().getProperties().containsKey(field.getField())) {
                continue;
            }
            Object value = model.getValue(field.getField());
            if (value == null || HRStringUtils.isEmpty(value.toString().trim())) {
                names.add("“" + field.getName() + "”");
            }
        }
        return names.isEmpty() ? null : String.format(ResManager.loadKDString("请填写%s。", "AttacheHandlerService_0",
                "hr-hspm-business"), String.join("、", names));
    }

    /**
     * 把附件写入数据的附件面板
     *
     * @param formId         页面（实体）标识
     * @param pkId           数据 id
     * @param appId          应用，可为空
     * @param attachmentInfo 附件面板标识与其附件
     */
    public void invokeAttachment(String formId, Object pkId, String appId, Map<String, Object> attachmentInfo) {
        for (Map.Entry<String, Object> panel : attachmentInfo.entrySet()) {
            AttachmentServiceHelper.upload(formId, pkId, panel.getKey(), (List<Map<String, Object>>) panel.getValue());
        }
    }

    /**
     * 保存各实体的数据：新增的数据生成 id，无 boid 的以自身 id 为 boid；有 boid 的为该数据的新版本
     *
     * @param attachMap 按实体要保存的数据
     * @return success：是否成功；data：每个实体的 entity 与保存后的 ids
     */
    public Map<String, Object> invokeSaveOrUpdate(Map<String, DynamicObjectCollection> attachMap) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map.Entry<String, DynamicObjectCollection> entity : attachMap.entrySet()) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entity.getKey());
            List<Long> ids = new ArrayList<>();
            for (DynamicObject row : entity.getValue()) {
                helper.updateOne(row);
                if (row.getDataEntityType().getProperties().containsKey("boid") && row.getLong("boid") == 0L) {
                    row.set("boid", row.getLong("id"));
                    helper.updateOne(row);
                } else if (row.getDataEntityType().getProperties().containsKey("iscurrentversion")
                        && row.getBoolean("iscurrentversion")) {
                    // 同一 boid 只有一个当前版本：新版本保存后，原当前版本不再是当前版本
                    for (DynamicObject old : helper.query("id", new QFilter[]{new QFilter("boid", "=", row.getLong("boid")),
                            new QFilter("id", "!=", row.getLong("id")), new QFilter("iscurrentversion", "=", "1")})) {
                        old.set("iscurrentversion", Boolean.FALSE);
                        helper.updateOne(old);
                    }
                }
                ids.add(row.getLong("id"));
            }
            Map<String, Object> saved = new HashMap<>(4);
            saved.put("entity", entity.getKey());
            saved.put("ids", ids);
            data.add(saved);
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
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

    /**
     * 一人一条的实体：页面参数 pkid 未给时，取人员（页面参数 person）该实体当前版本的数据 id
     *
     * @param formShowParameter 页面参数
     * @param entityId          实体标识
     */
    public void buildUniqueParam(FormShowParameter formShowParameter, String entityId) {
        Long personId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("person"));
        if (formShowParameter.getCustomParam("pkid") != null || personId == null || personId == 0L
                || PersonModelUtil.getClassification(entityId) == null) {
            return;
        }
        DynamicObject row = new HRBaseServiceHelper(entityId).queryOne("id", new QFilter[]{
                new QFilter("person.id", "=", personId), new QFilter("iscurrentversion", "=", "1")});
        if (row != null) {
            formShowParameter.setCustomParam("pkid", String.valueOf(row.getPkValue()));
        }
    }
}
