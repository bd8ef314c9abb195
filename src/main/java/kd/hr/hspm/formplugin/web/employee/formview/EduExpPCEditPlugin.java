/*
 * Drives the PC edit form for one person's education record and the education certificates
 * attached to it. At getEntityType, the incoming group layout is rebuilt: the certificate group
 * template is removed and cloned once per certificate type, with every field key suffixed
 * "-<typeId>". beforeBindData hides every certificate panel and then reveals the ones that have
 * stored rows or were chosen. The add link, the delete labels, the upload event and the dialog
 * callbacks change the shown list, kept as JSON in the page cache with the other shared state.
 * Saving writes the education row first and then one certificate row per shown type. Two nested
 * helpers fill fields from OCR of uploaded images and rebuild attachment entries picked in a
 * dialog.
 */
package kd.hr.hspm.formplugin.web.employee.formview;

import com.google.common.collect.Sets;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.ehcache.syncstatus.MemoryCacheSyncStatusMange;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.service.ocr.HROcrValidateServiceHelper;
import kd.hr.hspm.business.ServiceFactory;
import kd.hr.hspm.business.domian.repository.infoclassify.PereduexpinfoRepository;
import kd.hr.hspm.business.mservice.IHspmOcrService;
import kd.hr.hspm.business.util.HpfsParamUtil;
import kd.hr.hspm.common.entity.ocr.AlgoResultData;
import kd.hr.hspm.common.entity.ocr.DegreeResult;
import kd.hr.hspm.common.entity.ocr.EducationResult;
import kd.hr.hspm.formplugin.web.infoclassify.pereduexpinfo.PereduexpinfoOcrHelper;
import kd.sdk.hr.hspm.business.helper.CardDrawElyHelper;
import kd.sdk.hr.hspm.common.dto.DrawFormFieldDto;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.sdk.hr.hspm.common.utils.CommonUtil;
import kd.sdk.hr.hspm.common.utils.HspmDateUtils;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;
import kd.sdk.hr.hspm.common.utils.PersonModelUtil;
import kd.hr.hspm.formplugin.web.mobile.absbase.AbstractMobileFormDrawEdit;
import kd.sdk.hr.hspm.formplugin.web.file.employee.base.AbstractPCFormDrawEdit;

/**
 * PC端教育经历编辑插件
 *
 */
public class EduExpPCEditPlugin extends AbstractPCFormDrawEdit {
    private static final Log LOGGER = LogFactory.getLog(EduExpPCEditPlugin.class);

    /**
     * Keys of JSON strings kept in the page cache or in form parameters, plus control keys.
     * initParams writes most cache entries, and later events read them back by the same key.
     */
    private static final String CERTTYPEIDANDINDEXMAPSTR = "certtypeidAndIndexMap";
    private static final String INDEXMAP = "indexMap";
    private static final String IDSLIST = "idslist";
    private static final String SHOWIDSLIST = "showidslist";
    private static final String ONLY_ATTACH = "onlyAttach";
    private static final String ONLY_FIELDS = "onlyFields";
    private static final String LABEL_HREFADDCERT = "hrefaddcert";
    private static final String TBMAIN_PEREDUEXPCERT = "tbmain_pereduexpcert";
    private static final String BTN_ADDCERT = "btnaddcert";
    private static final String CHOOSEEDUCERTTYPE_CLOSECALLBACK = "chooseEducerttypeCloseCallBack";
    private static final String CHOOSEEDUATTACH_CLOSECALLBACK = "chooseEduattachCloseCallBack";
    private static final String FLEXPANEL_PEREDUEXPCERT = "flexpanel_pereduexpcert";
    private static final String PERCRETIPS = "percretips";

    /**
     * Static helper for the education entity. It is used for existence checks in edit mode, for
     * reading the stored row before an update, and for the highest-degree switches.
     */
    private static final HRBaseServiceHelper HRPI_PEREDUEXP_HELPER = new HRBaseServiceHelper("hrpi_pereduexp");

    /**
     * The helper holds no fields, so one static instance serves every form.
     */
    private static final OCRHelper OCR_HELPER = new OCRHelper();

    /**
     * Per-instance key of the certificate attachment panel. initParams overwrites it with the
     * attachment field number of the certificate template and also caches that number under
     * "certAttachmentKey". Save and the attachment callback restore it from the cache before
     * building panel keys such as "<key>-1010".
     */
    private String CERT_ATTACHMENT_KEY = "attachmentpanelap_std";
    
    /**
     * Custom-parameter key for the JSON list of every certificate type id. preOpenForm writes the
     * list and getEduTypeList reads it back.
     */
    private static final String PEREDUEXPCERT_TYPE_LIST = "PEREDUEXPCERT_TYPE_LIST";

    /**
     * Queries all certificate types without a filter and stores their ids as a JSON list on the
     * show parameter. initParams, initCertFieldsNotVisible and checkCertType later restrict
     * themselves to this list. When the query returns nothing, no parameter is set and
     * getEduTypeList yields an empty list.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        DynamicObject[] allTypes = PereduexpinfoRepository.getInstance().queryAllCerttypeNoFilter();
        // 保存所有教育证件类型，用于证件类型变更
        if (allTypes == null || allTypes.length == 0) {
            return;
        }
        args.getFormShowParameter().setCustomParam(PEREDUEXPCERT_TYPE_LIST,
                SerializationUtils.toJsonString(Arrays.stream(allTypes).map(dy -> dy.getLong("id"))
                        .collect(Collectors.toList())));
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // Layout with only one group, meaning no certificate section. The OCR tip, the attachment
        // flex and the certificate panel are hidden, and the record is loaded through the
        // base-class path.
        if (isSingleGroup()) {
            getView().setVisible(Boolean.FALSE, "ocrtips");
            getView().setVisible(Boolean.FALSE, "attachflex1");
            getView().setVisible(Boolean.FALSE, "flexpanel_pereduexpcert");
            super.beforeBindData(eventObject);
            // The show parameter's status is copied to the view and mirrored as "cus_status"
            // ("cus_edit", "cus_addnew" or "cus_view"). Any status other than EDIT or ADDNEW falls
            // through to view mode.
            OperationStatus status = getView().getFormShowParameter().getStatus();
            if (OperationStatus.EDIT.equals(status)) {
                this.getView().setStatus(OperationStatus.EDIT);
                this.getView().getFormShowParameter().setCustomParam("cus_status", "cus_edit");
            } else if (OperationStatus.ADDNEW.equals(status)) {
                this.getView().setStatus(OperationStatus.ADDNEW);
                this.getView().getFormShowParameter().setCustomParam("cus_status", "cus_addnew");
                // A new record has no stored row, so nothing is loaded.
                return;
            } else {
                this.getView().setStatus(OperationStatus.VIEW);
                this.getView().getFormShowParameter().setCustomParam("cus_status", "cus_view");
            }
            setValueFromDb(this.getView().getFormShowParameter(), "hrpi_pereduexp", null);
            setAttachment("hrpi_pereduexp", getAttachmentKey());
            // Values were just filled from the database, so the model is marked unchanged.
            getModel().setDataChanged(false);
            return;
        }

        // Multi-group path. setIsHighestDegree defaults the highest-degree flag when the person
        // has no current record. initOcrTipsFlex decides whether the OCR tip and the add link stay
        // visible.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // 检查是否是首条学历
        setIsHighestDegree();
        // 检查是否可以进行证件智能识别
        OCR_HELPER.initOcrTipsFlex(getView());
        OperationStatus status = formShowParameter.getStatus();
        if (OperationStatus.VIEW.equals(status)) {
            // In view mode the add-certificate link is hidden, so no certificate can be added.
            getView().setVisible(false, "hrefaddcert");
        }
        if (OperationStatus.EDIT.equals(status)) {
            this.getView().setStatus(OperationStatus.EDIT);
            this.getView().getFormShowParameter().setCustomParam("cus_status", "cus_edit");
        } else if (OperationStatus.ADDNEW.equals(status)) {
            this.getView().getFormShowParameter().setCustomParam("cus_status", "cus_addnew");
            this.getView().setStatus(OperationStatus.ADDNEW);
        } else {
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().getFormShowParameter().setCustomParam("cus_status", "cus_view");
        }
        // newParams holds the expanded groups written by getEntityType. groups[1] is the first
        // certificate clone. Its non-attachment fields are cached under "fields", and save and
        // setCertFieldNull use them as the list of certificate field keys. Those keys carry the
        // first type's suffix, so callers split on "-" and re-suffix them.
        String tabInfo = this.getView().getPageCache().get("newParams");
        Map<String, Object> tabList = SerializationUtils.fromJsonString(tabInfo, Map.class);
        List<Map<String, Object>> groups = (List<Map<String, Object>>) tabList.get("groups");
        if (groups.size() > 1) {
            List<Map<String, Object>> fields = (List<Map<String, Object>>) groups.get(1).get("fields");
            List<Map<String, Object>> noAttachFields = fields.stream().filter(i -> !FieldTypeEnum
                    .geCodeByFieldType((String) i.get("type")).getCodeSimpleName().equals(ATTACHMENT_PROP)).collect(Collectors.toList());
            this.getView().getPageCache().put("fields", SerializationUtils.toJsonString(noAttachFields));
        }
        super.beforeBindData(eventObject);
        // The groups map is stored back under newParams after the base call, so later events read
        // this layout.
        getView().getPageCache().put("newParams", SerializationUtils.toJsonString(tabList));
        DynamicObject data = getModel().getDataEntity();
        // Every certificate panel is hidden first. Panels with stored rows or with a user choice
        // are revealed again afterwards.
        initCertFieldsNotVisible();
        if (formShowParameter.getStatus().equals(OperationStatus.ADDNEW)) {
            // For a new record, flexpanelap11 is shown, the school-record container is hidden and
            // the shown-id list starts empty.
            getView().setVisible(true, "flexpanelap11");
            getView().setVisible(false, "containerflex_0schoolrecord");
            this.getPageCache().put(SHOWIDSLIST, SerializationUtils.toJsonString(new ArrayList<>(16)));
            // When ONLY_FIELDS holds a value, every type id in certtypeidAndIndexMap is shown at
            // once and its certtype field is set.
            String onlyField = getView().getPageCache().get(ONLY_FIELDS);
            if (!HRStringUtils.isEmpty(onlyField)) {
                Map<String, Object> certtypeidandindexmap = getMapFromCache(CERTTYPEIDANDINDEXMAPSTR);
                Set<String> ids = certtypeidandindexmap.keySet();
                for (String id : ids) {
                    setCertFieldsVisible(Boolean.TRUE, id);
                }
            }
        } else {
            // Edit and view modes load the stored education row and its certificates.
            ifEditBeforeBindData(data, formShowParameter);
        }
        getModel().setDataChanged(false);
    }

    /**
     * Sets a value only when the entity type declares the key. This lets callers pass keys such as
     * "certtype-1010" or "ishighestdegree" that the current layout may not contain.
     */
    private void setValue(String field, Object value){
        boolean isContains = getModel().getDataEntityType().getAllFields().containsKey(field);
        if (isContains){
            getModel().setValue(field, value);
        }
    }

    /**
     * Adds the education entity as PAGE_ID to the base page parameters.
     */
    @Override
    protected Map<String, String> getPageParams() {
        Map<String, String> pageParams = super.getPageParams();
        pageParams.put(PAGE_ID, "hrpi_pereduexp");
        return pageParams;
    }

    /**
     * Runs before the entity type is built. A form opened with "isSecond" defers to the base class
     * unchanged.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs eventArgs) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object isSecond = formShowParameter.getCustomParam("isSecond");
        if (isSecond != null) {
            super.getEntityType(eventArgs);
            return;
        }
        // The original "params" JSON is parsed. The audit flags are recorded first, because
        // initParams changes the groups list in place.
        String tabInfo = (String) formShowParameter.getCustomParam("params");
        Map<String, Object> tabList = SerializationUtils.fromJsonString(tabInfo, Map.class);
        List<Map<String, Object>> groups = (List<Map<String, Object>>) tabList.get("groups");
        boolean existAuditField = isExistAuditField(groups);
        this.getPageCache().put("existAuditField", String.valueOf(existAuditField));
        Map<String, Object> newTabList = initParams(groups);
        // With fewer than two groups there is nothing to expand. The original JSON is copied to
        // params, expParams and newParams.
        if (newTabList.size() == 0) {
            formShowParameter.setCustomParam("params", tabInfo);
            formShowParameter.setCustomParam("expParams", tabInfo);
            this.getView().getPageCache().put("newParams", tabInfo);
            super.getEntityType(eventArgs);
            return;
        }
        // params receives only the expanded groups. expParams and newParams keep the other keys of
        // the original map, with its groups replaced by the same expanded list.
        tabList.put("groups", newTabList.get("groups"));
        formShowParameter.setCustomParam("params", SerializationUtils.toJsonString(newTabList));
        formShowParameter.setCustomParam("expParams", SerializationUtils.toJsonString(tabList));
        this.getView().getPageCache().put("newParams", SerializationUtils.toJsonString(tabList));
        super.getEntityType(eventArgs);
    }

    /**
     * 判断是否存在需要审批流处理的字段
     * @param groups
     * @return
     */
    private boolean isExistAuditField(List<Map<String, Object>> groups) {
        // Reads only group 0. It returns true when any field there is audit-flagged, and caches
        // "isHighAudit" to record whether ishighestdegree is one of them. That flag later picks
        // the update path in saveWhenEdit and gates the highest-degree switches in
        // switchUpdateData and switchAddData.
        List<DrawFormFieldDto> list = formatFlexFields(groups.get(0));
        Set<String> fieldSet = Sets.newHashSetWithExpectedSize(list.size());
        Set<String> auditFieldSet = Sets.newHashSetWithExpectedSize(list.size());
        boolean isAudit = false;
        for (DrawFormFieldDto drawFormFieldDto : list) {
            fieldSet.add(drawFormFieldDto.getField());
            if (drawFormFieldDto.isIsAudit()) {
                auditFieldSet.add(drawFormFieldDto.getField());
                isAudit = true;
            }
        }

        if (auditFieldSet.contains("ishighestdegree")) {
            getPageCache().put("isHighAudit", "true");
        } else {
            getPageCache().put("isHighAudit", "false");
        }

        return isAudit;
    }

    /**
     * 初始化多页签参数
     * @param groups
     * @return Map<String, Object>
     */
    private Map<String, Object> initParams(List<Map<String, Object>> groups) {
        // Returns an empty map when there is no certificate group. Otherwise it returns {"groups":
        // [base group, one clone per certificate type]} and caches idslist, certtypeidAndIndexMap,
        // indexMap, allowAttachSize, certAttachmentKey and, when they apply, attachParams and
        // ONLY_ATTACH.
        if (groups.size() < 2) {
            return new HashMap<>();
        }
        // 证件分组的次序
        int certIndex = 1;
        // The certificate group is assumed to sit at index 1 unless the first field of group 0
        // belongs to another page, in which case it is at index 0. For example, groups [education,
        // cert] give 1 and [cert, education] give 0.
        ArrayList<Map<String, Object>> group = (ArrayList<Map<String, Object>>) groups.get(0).get("fields");
        if (!group.get(0).get("pnumber").toString().equals("hrpi_pereduexp")) {
            certIndex = 0;
        }
        LOGGER.info("certIndex===={}", certIndex);
        // 证件信息

        Map<String, Object> certGroup = groups.get(certIndex);
        // The template is removed from the list. Clones of it are appended below, so after the
        // loop the base group sits at index 0.
        groups.remove(certIndex);
        LOGGER.info("groupsSize1===={}", groups.size());
        initAllowAttachSize(certGroup);
        // Only types whose ids preOpenForm stored are used, in the order the repository returns
        // them.
        DynamicObject[] allTypes = PereduexpinfoRepository.getInstance().queryAllCertTypeByKeys(getEduTypeList());
        // Both maps are filled with 1-based positions matching each clone's index in groups. For
        // types A and B the result is groups [base, A, B], certtypeidAndIndexMap {A:1, B:2} and
        // indexMap {1:A, 2:B}. Once serialized, the map keys become strings, which is why readers
        // parse them back to Long.
        TreeMap<Long,Integer> certtypeidAndIndexMap = new TreeMap<>();
        TreeMap<Integer,Long> indexMap = new TreeMap<>();
        List<String> idsList = new LinkedList<>();
        for (int i = 1; i <= allTypes.length; i++) {
            // 获取所有的证件id
            idsList.add(String.valueOf(allTypes[i-1].getLong("id")));
            // A JSON round trip gives each clone its own field maps. Without it, suffixing one
            // clone's keys would rename the fields of every clone.
            Map<String, Object> certGroupCopy = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(certGroup), Map.class);
            DynamicObject type = allTypes[i-1];
            // 初始化分组名字为证件名字
            certGroupCopy.put("gname", type.getString("name"));
            groups.add(certGroupCopy);
            // 初始化certtypeidAndIndexMap，这个map中存的是证件的id和下标
            certtypeidAndIndexMap.put(type.getLong("id"), i);
            indexMap.put(i, type.getLong("id"));
        }
        LOGGER.info("groupsSize2===={}", groups.size());
        getPageCache().put(IDSLIST, SerializationUtils.toJsonString(idsList));
        getPageCache().put(CERTTYPEIDANDINDEXMAPSTR, SerializationUtils.toJsonString(certtypeidAndIndexMap));
        getPageCache().put(INDEXMAP, SerializationUtils.toJsonString(indexMap));

        // This sets a name on the removed template, which stays in use below only for the
        // attachment filtering.
        certGroup.put("gname", allTypes[0].getString("name"));
        // Re-serializing turns the groups list into fresh plain maps before the suffixing pass.
        groups = SerializationUtils.fromJsonStringToList(SerializationUtils.toJsonString(groups), Map.class);
        LOGGER.info("groupsSize3===={}", groups.size());
        LOGGER.info("allTypesLength===={}", allTypes.length);
        // 对证件信息分组字段进行初始化
        for (int i = 1; i < groups.size(); i++) {
            // Group i is paired with allTypes[i-1]. This relies on the base group staying at index
            // 0 and the clones following in type order.
            Map<String, Object> certMaps = groups.get(i);
            Object pkValue = allTypes[i-1].getLong("id");
            String name = allTypes[i-1].getString("name");
            List<Map<String, Object>> fieldsList = (List<Map<String, Object>>) certMaps.get("fields");
            for (Map<String, Object> field : fieldsList) {
                String fieldStr = String.valueOf(field.get("number"));
                String classSimpleName = FieldTypeEnum.geCodeByFieldType((String) field.get("type")).getCodeSimpleName();
                // 修改证件号对应的名字
                if (fieldStr.equals("number")){
                    // The number field's label depends on the type id; see setFieldShowName.
                    setFieldShowName(String.valueOf(pkValue), field);
                }
                // 字段名后面加上 "-证件id"
                field.put("number", fieldStr+"-"+pkValue);
                // The field was just suffixed, for example "number" for type 1010 became
                // "number-1010". An attachment field instead takes the type name as its display
                // name, and its unsuffixed key becomes CERT_ATTACHMENT_KEY and is cached.
                if (HRStringUtils.equals(classSimpleName, ATTACHMENT_PROP)) {
                    field.put("displayname", name);
                    CERT_ATTACHMENT_KEY = fieldStr;
                    getPageCache().put("certAttachmentKey", fieldStr);
                }
            }
            certMaps.put("fields", fieldsList);
        }
        ArrayList<Map<String, Object>> fields = (ArrayList<Map<String, Object>>) certGroup.get("fields");
        List<Map<String, Object>> noAttachFields = fields.stream().filter(i -> !FieldTypeEnum
                .geCodeByFieldType((String) i.get("type")).getCodeSimpleName().equals(ATTACHMENT_PROP)).collect(Collectors.toList());
        // The template had attachment fields. attachParams is built from copies of the certificate
        // groups, picked by the pnumber of their first field, that keep only their attachment
        // fields.
        if (fields.size() > noAttachFields.size()) {
            List<Map<String, Object>> copiedGroups = SerializationUtils.fromJsonStringToList(SerializationUtils.toJsonString(groups), Map.class);
            List<Map<String, Object>> certGroups = copiedGroups.stream().filter(i -> {
                ArrayList<Map<String, Object>> groupFields = (ArrayList<Map<String, Object>>)i.get("fields");
                return groupFields.get(0).get("pnumber").equals("hrpi_pereduexpcert");
            }).collect(Collectors.toList());
            certGroups.forEach(i -> {
                ArrayList<Map<String, Object>> certFields = (ArrayList<Map<String, Object>>) i.get("fields");
                for (int j = 0; j < certFields.size(); j++) {
                    Map<String, Object> map = certFields.get(j);
                    String classSimpleNameOfField = FieldTypeEnum.geCodeByFieldType((String) map.get("type")).getCodeSimpleName();
                    if (!classSimpleNameOfField.equals(ATTACHMENT_PROP)) {
                        // Removing by index shifts the later elements left. The j-- stops the loop
                        // from skipping the element that moved into slot j.
                        certFields.remove(j);
                        j--;
                    }
                }
            });
            Map<String, Object> tabList = new HashMap<>();
            tabList.put("groups", certGroups);
            getPageCache().put("attachParams", SerializationUtils.toJsonString(tabList));
        }
        certGroup.put("fields", noAttachFields);
        // A template made only of attachment fields sets ONLY_ATTACH. upload then does not reveal
        // the certificate panels.
        if (noAttachFields.size() == 0) {
            getView().getPageCache().put(ONLY_ATTACH, "true");
        }
        Map<String, Object> tabList = new HashMap<>();
        tabList.put("groups", groups);
        return tabList;
    }

    /**
     * Replaces the number field's label for three certificate type ids with a localized caption.
     * Any other id keeps the template's label.
     */
    private void setFieldShowName(String pkValue, Map<String, Object> field) {
        switch (pkValue) {
            case "1010":
                field.put("displayname", ResManager.loadKDString("毕业证书编号","EducationExpEditPlugin_3", "hr-hspm-formplugin"));
                break;
            case "1020":
                field.put("displayname", ResManager.loadKDString("学位证书编号","EducationExpEditPlugin_4", "hr-hspm-formplugin"));
                break;
            case "1040":
                field.put("displayname", ResManager.loadKDString("学信网学历在线验证码","EducationExpEditPlugin_5", "hr-hspm-formplugin"));
                break;
            default:
                break;
        }
    }

    /**
     * Draws the title row of each certificate group. The row is a grey flex line holding the group
     * name and a delete label, wrapped in a padded outer panel. Keys get the type id from
     * getNewIndex(i), such as "linepanel-1010" and "del_1010". setCertFieldsVisible and
     * initCertFieldsNotVisible toggle these keys, and click reacts to the "del_" prefix.
     */
    @Override
    protected void drawFormTitleFlex(int i, List<Map<String, Object>> groups, FlexPanelAp flexPanelAp, boolean isNeedTitle) {
        /**
         * 这个分组为基本信息的分组时不在分组下创建分组标题
         */
        if (flexPanelAp.getKey().equals("container")) {
            // The base information group is drawn without a title row.
            return;
        }
        FlexPanelAp linePanelAp = new FlexPanelAp();
        FlexPanelAp linePanelBackColorAp = new FlexPanelAp();
        linePanelBackColorAp.setId("linepanelbackcolor-" + getNewIndex(i));
        linePanelBackColorAp.setKey("linepanelbackcolor-" + getNewIndex(i));
        linePanelAp.setShrink(0);
        linePanelAp.setGrow(0);
        linePanelAp.setWrap(false);
        linePanelAp.setDirection("row");
        linePanelAp.setWidth(new LocaleString("100%"));
        linePanelAp.setBackColor("#f5f5f5");
        linePanelAp.setJustifyContent("space-between");
        linePanelAp.setAlignItems("center");
        linePanelAp.setId("linepanel-" + getNewIndex(i));
        linePanelAp.setKey("linepanel-" + getNewIndex(i));
        Style lineStyle = new Style();
        linePanelAp.setStyle(lineStyle);
        Padding linePadding = new Padding();
        linePadding.setRight("16px");
        lineStyle.setPadding(linePadding);
        // onGetControl supplies a Label for every "del_" key, so clicks on this label reach
        // click(). The label is visible in the init, new, edit, submit and audit statuses.
        LabelAp deleteOpLabel = CardDrawElyHelper.createDeleteOpLabel("del_" + getNewIndex(i));
        deleteOpLabel.setShrink(0);
        deleteOpLabel.setGrow(0);
        deleteOpLabel.setVisible("init,new,edit,submit,audit");
        LabelAp labelAp = new LabelAp();
        labelAp.setId("label" + getNewIndex(i));
        labelAp.setKey("label" + getNewIndex(i));
        labelAp.setName(new LocaleString((String) groups.get(i).get("gname")));

        this.afterCreateFormTitleFlex(labelAp);

        Style style = new Style();
        Padding padding = new Padding();
        padding.setLeft("24px");
        padding.setRight("25px");
        style.setPadding(padding);
        Margin margin = new Margin();
        margin.setTop("18px");
        style.setMargin(margin);
        linePanelBackColorAp.setStyle(style);

        linePanelAp.getItems().add(labelAp);
        linePanelAp.getItems().add(deleteOpLabel);
        linePanelBackColorAp.getItems().add(linePanelAp);
        flexPanelAp.getItems().add(linePanelBackColorAp);
    }

    /**
     * Hides a certificate field when its suffix is not in the shown-id list. Fields of other pages
     * and keys without a dash are never hidden. For example, with showidslist ["1010"],
     * "number-1020" is hidden and "number-1010" is not.
     */
    protected boolean isFieldHidden(DrawFormFieldDto dto) {
        String dtoField = dto.getField();
        if (dto.getOrigPageId().equals("hrpi_pereduexpcert")) {
            List<String> showIdsList = getShowIdsList();
            if(dtoField.contains("-")){
                String[] split = dtoField.split("-");
                if (!showIdsList.contains(split[1])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 设置证件类型值及证件字段的可见性
     */
    private void setCertFieldsVisible(Boolean isVisible, String suffix) {
        // When showing, the type's certtype field is set to its own id, and when hiding it is
        // cleared. The set of field containers toggled depends on the type: "1010" and "1020"
        // toggle number, authentication flag and auth number, "1030" only the auth number, and any
        // other id, "1040" and "1050" included, only the number.
        setValue("certtype-" + suffix, isVisible ? suffix : null);
        getView().setVisible(isVisible, "linepanelbackcolor-" + suffix, "del_" + suffix, "linepanel-" + suffix,
                "label" + suffix, "containerflex_" + suffix, "containerflex_" + suffix + "description-" + suffix);
        switch (suffix) {
            case "1010":
            case "1020":
                getView().setVisible(isVisible, "containerflex_" + suffix + "number-" + suffix, "containerflex_" + suffix + "isauthenticated-" + suffix,
                        "containerflex_" + suffix + "authcertnumber-" + suffix);
                break;
            case "1030":
                getView().setVisible(isVisible, "containerflex_" + suffix + "authcertnumber-" + suffix);
                break;
            case "1040":
            case "1050":
                getView().setVisible(isVisible, "containerflex_" + suffix + "number-" + suffix);
                break;
            default:
                getView().setVisible(isVisible, "containerflex_" + suffix + "number-" + suffix);
                break;
        }
    }

    /**
     * 初始化教育经历证件类型，全部不显示
     */
    private void initCertFieldsNotVisible() {
        // Hides every panel and field container of each type id from getEduTypeList. With no
        // stored list, nothing is hidden.
        List<Long> eduTypeList = getEduTypeList();
        for (Long pkValue : eduTypeList) {
            getView().setVisible(false, "containerflex_" + pkValue, "del_" + pkValue, "linepanel-" + pkValue,
                    "label" + pkValue, "containerflex_" + pkValue + "certtype-" + pkValue, "containerflex_" + pkValue + "businessstatus-" + pkValue,
                    "containerflex_" + pkValue + "pregettime-" + pkValue, "containerflex_" + pkValue + "number-" + pkValue, "containerflex_" + pkValue + "isauthenticated-" + pkValue,
                    "containerflex_" + pkValue + "description-" + pkValue, "containerflex_" + pkValue + "authcertnumber-" + pkValue,"linepanelbackcolor-" + pkValue);
        }
    }

    /**
     * 获取缓存中key对应的map
     * @param key String
     * @return Map<String, Object>
     */
    private Map<String, Object> getMapFromCache(String key) {
        // Returns an empty map when the key is absent. Keys in the result are strings, because
        // JSON object keys are always strings.
        String str = getPageCache().get(key);
        return HRStringUtils.isNotEmpty(str) ?
                SerializationUtils.fromJsonString(str, Map.class) : new HashMap<>(16);
    }

    /**
     * 获取显示的证件id列表
     * @return List<String>
     */
    private List<String> getShowIdsList() {
        // Returns a new list parsed from the cache, or an empty list. Changes reach other events
        // only after the caller writes the list back under SHOWIDSLIST.
        String idsListStr = getPageCache().get(SHOWIDSLIST);
        if (HRStringUtils.isNotEmpty(idsListStr)) {
            return SerializationUtils.fromJsonString(idsListStr, List.class);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * @param formShowParameter
     * @param entityId
     */
    protected void setCertValueFromDb(FormShowParameter formShowParameter, String entityId) {
        // Loads the stored certificates of the education record whose id is in "pkid", shows their
        // panels, fills their fields and attachments, and records the original values. It also
        // caches indexAndCertIdMap, which maps each type id to its certificate row id.
        // saveWhenEdit uses that map to decide between update and add, and click uses it to delete
        // unshown rows.
        IPageCache pageCache = getView().getPageCache();
        List<DrawFormFieldDto> allFieldList = getAllFieldList(pageCache.get("newParams"));
        List<String> fieldList = allFieldList.stream().map(DrawFormFieldDto::getField).collect(Collectors.toList());
        Map<String, Object> certtypeidandindexmap = getMapFromCache(CERTTYPEIDANDINDEXMAPSTR);
        Set<String> ids = certtypeidandindexmap.keySet();
        // 将证件类型id转换为Set<Long>
        Set<Long> longs = ids.stream().map(Long::parseLong).collect(Collectors.toSet());
        // Only current-version rows with initstatus 2 and datastatus 1 or -3 are read, and only
        // for type ids present in certtypeidAndIndexMap.
        HRBaseServiceHelper certHelper = new HRBaseServiceHelper("hrpi_pereduexpcert");
        String pkId = (String) formShowParameter.getCustomParam("pkid");
        // 获取这条教育经历的所有证件数据
        QFilter versionFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter statusFilter = new QFilter("datastatus", "in", new String[]{"1", "-3"});
        QFilter initFilter = new QFilter("initstatus", "=", "2");
        DynamicObject[] certDyArr = certHelper.loadDynamicObjectArray("hrpi_pereduexpcert", new QFilter[]
                {new QFilter("certtype", "in", longs), new QFilter("pereduexp", "="
                        , Long.parseLong(pkId)), versionFilter, statusFilter, initFilter});
        String entryCache = PageCacheUtils.getHomePageCache(this.getView()).get(tabList.get("groupname") + "-" + "entrycache");
        List<HashMap<String,Object>> collection = new ArrayList<>();
        if (HRStringUtils.isNotEmpty(entryCache)){
            collection = SerializationUtils.fromJsonString(entryCache, List.class);
        }
        // Rows with datastatus -3 are kept only when the home page entry cache for this group
        // lists their id under the certificate entity. Rows with datastatus 1 are always kept.
        Set<Object> collect = collection.stream().filter(map -> map.get("entityName").equals("hrpi_pereduexpcert"))
                .map(map -> map.get("dataid")).collect(Collectors.toSet());
        List<DynamicObject> certDyList = Arrays.stream(certDyArr).collect(Collectors.toList());
        certDyList.removeIf(certDy -> !collect.contains(certDy.getLong("id")) &&
                certDy.getString("datastatus").equals("-3"));
        certDyArr = certDyList.toArray(new DynamicObject[0]);
        // 证件类型id和证件数据id的映射
        HashMap<Long, Object> indexAndCertIdMap = new HashMap<>();
        // The map is first cached empty, so the edit save finds a map even when the record has no
        // certificates.
        pageCache.put("indexAndCertIdMap", SerializationUtils.toJsonString(indexAndCertIdMap));
        if (certDyArr.length == 0) {
            return;
        }
        // At least one certificate exists, so the tip shown for an empty list is hidden.
        getView().setVisible(Boolean.FALSE, "percretips");
        List<String> showIdsList = getShowIdsList();
        // 把界面上需要展示的证件类型id取出来
        for (DynamicObject dy : certDyArr) {
            // 获取每个证件的类型id
            String suffix = dy.getString("certtype.id");
            // 将界面上有数据的证件显示出来再给字段赋值
            setCertFieldsVisible(Boolean.TRUE, suffix);
            // This removes the id from the key set of the local map. The ids left over are the
            // types without stored rows.
            ids.remove(suffix);
            if ((getView().getFormShowParameter().getStatus().equals(OperationStatus.VIEW) ||
                    getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) &&
                    !showIdsList.contains(suffix)) {
                showIdsList.add(suffix);
            }
        }
        String onlyField = getView().getPageCache().get(ONLY_FIELDS);
        if (!HRStringUtils.isEmpty(onlyField)) {
            for (String id : ids) {
                setCertFieldsVisible(Boolean.TRUE, id);
            }
        }
        // Each shown type's certtype field is set to its id when the entity declares it.
        showIdsList.forEach(showId -> {
            if (getModel().getDataEntityType().getProperties().containsKey("certtype-" + showId)) {
                getModel().setValue("certtype-" + showId, showId);
            }
        });
        // 保存显示的证件id列表
        getPageCache().put(SHOWIDSLIST, SerializationUtils.toJsonString(showIdsList));

        // 过滤出fieldList中有"-"的字段
        Map<String, List<DrawFormFieldDto>> fieldGroup =
                allFieldList.stream().filter(fieldItem -> fieldItem.getField().contains("-"))
                        .filter(fieldItem -> showIdsList.contains(fieldItem.getField().split("-")[1])).
                        collect(Collectors.groupingBy(fieldItem -> fieldItem.getField().split("-")[1]));
        // 给字段赋值并收集老值
        int index = 0;
        // Original values are gathered into oldObj and cached as "<entityId>oldDbData" in this
        // same page cache.
        IPageCache oldDbData = getView().getPageCache();
        Map<String, Object> oldObj = new HashMap<>(16);
        for (DynamicObject certDyItem : certDyArr) {
            // Fields are grouped by the text after the dash, so "number-1010" belongs to group
            // "1010". Only suffixed fields of shown types are included.
            String suffix = certDyItem.getString("certtype.id");
            List<DrawFormFieldDto> fieldsList = fieldGroup.get(suffix);
            indexAndCertIdMap.put(Long.parseLong(suffix), certDyItem.getPkValue());
            if (fieldsList == null || fieldList.size() == 0) {
                continue;
            }
            for (DrawFormFieldDto fieldDto : fieldsList) {
                String field = fieldDto.getField();
                String[] split = field.split("-");
                String dbField = split[0];
                String classSimpleName = fieldDto.getClassSimpleName();

                // Attachment fields are not filled here; the loop after this one loads them
                // through setAttachment.
                if (ATTACHMENT_PROP.equals(classSimpleName)) {
                    continue;
                }
                // The stored column is the unsuffixed part of the field key.
                Object objValue = certDyArr[index].get(dbField);
                String labelValue = String.valueOf(getRealData(objValue, field));
                labelValue = setLabelNewValueIfExist(fieldDto, null,  field, certDyItem, labelValue);
                Control control = getControl(field);
                // A label control shows text only. Empty text becomes "-". A combo shows the
                // caption of the item whose value matches. A boolean shows the localized no for
                // "0" and yes otherwise. A date shows "-" when CommonUtil.getMaxDate is true for
                // the parsed value.
                if (control instanceof Label) {
                    Label label = (Label) control;
                    label.setText(HRStringUtils.isEmpty(labelValue) ? "-" : labelValue);
                    if ("ComboProp".equals(classSimpleName)) {
                        List<ComboItem> comboItemList = fieldDto.getComboItemList();
                        Optional<ComboItem> first = comboItemList.stream().filter(i -> i.getValue().equals(objValue)).findFirst();
                        first.ifPresent(comboItem -> label.setText(String.valueOf(getRealData(comboItem.getCaption(), field))));
                    } else if ("BooleanProp".equals(classSimpleName)) {
                        // 布尔类型标签为空时设置默认值“-”
                        String value = HRStringUtils.isEmpty(labelValue) ? "-" : ("0".equals(labelValue) ?
                                ResManager.loadKDString("否", "AbstractCardDrawEdit_12", "hr-hspm-formplugin")
                                : ResManager.loadKDString("是", "AbstractCardDrawEdit_13", "hr-hspm-formplugin"));
                        label.setText(value);
                    } else if ("DateProp".equals(classSimpleName)) {
                        try {
                            if (!HRStringUtils.equals("-", labelValue) && CommonUtil.getMaxDate(HspmDateUtils.parseDate(labelValue))) {
                                label.setText("-");
                            }
                        } catch (ParseException exception) {
                            LOGGER.error("parseDateError", exception);
                        }
                    }

                } else {
                    // An editable control receives the value produced by setFormValueForEditPage.
                    Object newvalue = setFormValueForEditPage("", fieldDto, classSimpleName, certDyItem, field, objValue);
                    getModel().setValue(field, newvalue);
                }
                // Locale values are flattened to their current-language string, and null basedata
                // or org values are recorded as 0L.
                oldObj.put(field, objValue);
                if (objValue instanceof OrmLocaleValue){
                    String localeValue = ((OrmLocaleValue) objValue).getLocaleValue();
                    oldObj.put(field, HRStringUtils.isEmpty(localeValue) ? "" : localeValue);
                }
                if (("BasedataProp".equals(classSimpleName) || "OrgProp".equals(classSimpleName)) && objValue == null){
                    oldObj.put(field, Long.parseLong("0"));
                }

            }
            index++;
        }

        oldDbData.put(entityId+"oldDbData", SerializationUtils.toJsonString(oldObj));
        pageCache.put("indexAndCertIdMap", SerializationUtils.toJsonString(indexAndCertIdMap));

        // The field key is built with the type suffix and then has the suffix swapped for the
        // certificate row id, because setAttachment reads the row id from the text after the dash.
        // For key "attachmentpanelap_std", type 1010 and row 555, setAttachment receives
        // "attachmentpanelap_std-555" and fills panel "attachmentpanelap_std-1010".
        for (DynamicObject certDy1 : certDyArr) {
            String suffix = certDy1.getString("certtype.id");
            String field = CERT_ATTACHMENT_KEY + "-" + suffix;
            setAttachment("hrpi_pereduexpcert", field.replace("-" + suffix, "-" + certDy1.getPkValue()), suffix+"");
        }

    }

    /**
     * 查询附件
     *
     * @param formId
     * @param attachKey
     * @param suffix
     */
    protected void setAttachment(String formId, String attachKey, String suffix) {

        // Loads the attachments bound to the row id in attachKey and shows them on panel
        // "<CERT_ATTACHMENT_KEY>-<suffix>". When the home page entry cache has a non-deleted
        // change for the same row, field and entity with a non-empty newvalue, the attachments
        // bound to that newvalue are loaded instead. The final list is cached under the panel key
        // and merged into the "TampAttCache<pageId>" map.
        String[] split = attachKey.split("-");
        String pkId = split[1];
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(formId, pkId,
                CERT_ATTACHMENT_KEY, false);
        String entrycache = PageCacheUtils.getHomePageCache(this.getView())
                .get(tabList.get("groupname") + "-" + "entrycache");
        List<HashMap<String, Object>> collection = new ArrayList<>();
        if (HRStringUtils.isNotEmpty(entrycache)) {
            collection = SerializationUtils.fromJsonString(entrycache, List.class);
        }
        Optional<HashMap<String, Object>> first = collection.stream().filter(map -> map.get("dataid").toString()
                .equals(pkId) && map.get("fieldname").equals(CERT_ATTACHMENT_KEY) && map.get("entityName").equals(formId))
                .filter(m -> !Boolean.TRUE.equals(m.get("isdel"))).findFirst();
        if (first.isPresent()) {
            Object newValue = first.get().get("newvalue");
            if (newValue != null && HRStringUtils.isNotEmpty(String.valueOf(newValue))) {
                attachments = AttachmentServiceHelper.getAttachments(formId, newValue, CERT_ATTACHMENT_KEY, false);
            }
        }

        for (Map<String, Object> attachmentMap : attachments) {
            // Each attachment is given the visibility flag "1111" before display.
            attachmentMap.put("visible", "1111");
        }
        AttachmentPanel attachmentEdit = (AttachmentPanel) getView().getControl(CERT_ATTACHMENT_KEY + "-" + suffix);
        // A panel missing from the form ends the method before any cache is written.
        if (attachmentEdit == null) {
            return;
        }
        IClientViewProxy proxy = (IClientViewProxy) attachmentEdit.getView().getService(IClientViewProxy.class);
        proxy.setFieldProperty(attachmentEdit.getKey(), "v", attachments);
        getView().getPageCache().put(CERT_ATTACHMENT_KEY + "-" + suffix, SerializationUtils.toJsonString(attachments));
        String cacheAttachKey = CERT_ATTACHMENT_KEY + "-" + suffix;
        getView().getPageCache().put(cacheAttachKey, SerializationUtils.toJsonString(attachments));
        // 查询到附件，顺便保存到暂存缓存
        String cacheJsonString = getPageCache().get("TampAttCache" + this.getView().getPageId());
        Map<String, Object> attachmentInfo =
                HRStringUtils.isNotEmpty(cacheJsonString) ? (Map<String, Object>) SerializationUtils.fromJsonString(cacheJsonString, Map.class) : new HashMap<>();
        attachmentInfo.put(cacheAttachKey, attachments);
        cacheJsonString = SerializationUtils.toJsonString(attachmentInfo);
        getPageCache().put("TampAttCache" + this.getView().getPageId(), cacheJsonString);
    }

    /**
     * 获取id列表
     *
     * @return List<String>
     */
    private List<String> getIdsList() {
        // Returns the type ids in the order initParams queried them, or an empty list when none
        // are cached.
        String idsListStr = this.getPageCache().get(IDSLIST);
        if (HRStringUtils.isNotEmpty(idsListStr)) {
            return SerializationUtils.fromJsonString(idsListStr, List.class);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * 获取id
     *
     * @param i int
     * @return long
     */
    protected long getNewIndex(int i) {
        // Maps position i of the cached id list to a type id. An index outside the list throws.
        List<String> idsList = getIdsList();
        return Long.parseLong(idsList.get(i));
    }

    /**
     * Subscribes to the certificate toolbar, the main toolbar and the add-certificate link. The
     * link's clicks go to click().
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        this.addItemClickListeners(TBMAIN_PEREDUEXPCERT);
        this.addItemClickListeners("toolbarap");

        Label hrefaddcertLabel = (Label) this.getView().getControl(LABEL_HREFADDCERT);
        hrefaddcertLabel.addClickListener(this);
    }

    /**
     * 工具栏点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // The add-certificate button opens the multi-select picker of certificate types. The
        // choice returns through closedCallBack under CHOOSEEDUCERTTYPE_CLOSECALLBACK.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (BTN_ADDCERT.equals(itemKey)) {
            // 教育证件类型列表
            ListShowParameter showParameter = openEducerttypeForm();
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Builds a modal multi-select lookup list of certificate types, filtered to enable "1" and
     * status "C", with its close callback bound to this plugin.
     */
    public ListShowParameter openEducerttypeForm() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hbss_educerttype");
        showParameter.setFormId("bos_listf7");
        showParameter.setMultiSelect(true);
        showParameter.setShowApproved(false);
        showParameter.setLookUp(true);
        showParameter.setShowTitle(false);
        showParameter.setCloseCallBack(new CloseCallBack(this, CHOOSEEDUCERTTYPE_CLOSECALLBACK));
        showParameter.setHasRight(true);
        List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("status", "=", "C"));

        OpenStyle style = getOpenStyle();
        showParameter.setOpenStyle(style);
        return showParameter;
    }

    /**
     * Shared modal style of 880 by 600 pixels, used by both dialogs.
     */
    private OpenStyle getOpenStyle() {
        OpenStyle style = new OpenStyle();
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("880px");
        cssValue.setHeight("600px");
        style.setInlineStyleCss(cssValue);
        style.setShowType(ShowType.Modal);
        return style;
    }

    /**
     * Handles the two dialog results: the type picker and the attachment upload dialog.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (CHOOSEEDUCERTTYPE_CLOSECALLBACK.equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (HRObjectUtils.isEmpty(returnData)) {
                return;
            }

            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            // 已存在的教育证件类型
            List<String> existsEducerttypeList = new ArrayList<>();
            // Picked rows are applied one at a time. The first id missing from the preOpenForm
            // list shows an error and ends the handling, so the rows before it stay applied. Types
            // already shown are collected for a single warning. New types are added to the list,
            // persisted, and their panels shown.
            List<String> showIdsList = getShowIdsList();
            for (ListSelectedRow row : selectedRows) {
                Long educerttypeId = (Long) row.getPrimaryKeyValue();
                LOGGER.info("PereduexpinfoEditPlugin#closedCallBack chooseEducerttypeCloseCallBack " +
                        "row.getPrimaryKeyValue: {}", educerttypeId);
                if (!checkCertType(educerttypeId)) {
                    LOGGER.info("EduExpPCEditPlugin#closedCallBack CHOOSEEDUATTACH_CLOSECALLBACK " +
                            "educerttypeId has not flexAp: {}", educerttypeId);
                    return;
                }
                if (showIdsList.contains(educerttypeId.toString())) {
                    existsEducerttypeList.add(row.getName());
                } else {
                    showIdsList.add(educerttypeId.toString());
                    //  证件列表没有这个证件才添加
                    getPageCache().put(SHOWIDSLIST, SerializationUtils.toJsonString(showIdsList));
                    setCertFieldsVisible(Boolean.TRUE, educerttypeId.toString());
                    getView().setVisible(Boolean.FALSE,PERCRETIPS);
                }
            }
            if (!existsEducerttypeList.isEmpty()) {
                getView().showTipNotification(
                        String.format(ResManager.loadKDString("教育证件类型“%s”已存在，请勿重复添加。","PereduexpinfoEditPlugin_0", "hr-hspm-formplugin"),
                                HRStringUtils.arrayToString(existsEducerttypeList.toArray(), ",")));
            }
        } else if (CHOOSEEDUATTACH_CLOSECALLBACK.equals(actionId)) {
            // Attachment dialog result. "idandindexmapstr" maps each dialog index to a type id,
            // and "attachmap" maps each index to its attachment list. Either one missing or empty
            // ends the handling.
            CERT_ATTACHMENT_KEY = getPageCache().get("certAttachmentKey");
            String idAndIndexMapStr = getPageCache().get("idandindexmapstr");
            if (HRStringUtils.isEmpty(idAndIndexMapStr)) {
                return;
            }
            // 证件附件index和证件类型id的map
            Map<String, String> attachIndexAndCerttypeIdMap = SerializationUtils.fromJsonString(idAndIndexMapStr, Map.class);
            // 下标和附件之间的map
            Map<String, List<Map<String, Object>>> indexAttachMap = SerializationUtils.fromJsonString(getPageCache().get("attachmap"), Map.class);
            // Indices with no attachments are skipped. A shown type that already has cached
            // attachments is also skipped, so those attachments stay. Every other type has its old
            // panel entries removed and gets the rebuilt list, the changed flag, OCR, its certtype
            // value, its panels and a place in the shown list.
            if (CollectionUtils.isEmpty(indexAttachMap)) {
                return;
            }
            List<String> showIdsList = getShowIdsList();
            for (Map.Entry<String, String> entry : attachIndexAndCerttypeIdMap.entrySet()) {
                String index = entry.getKey();
                String educerttypeIdStr = entry.getValue();
                List<Map<String, Object>> attachmentMapList = indexAttachMap.get(index);
                if (CollectionUtils.isEmpty(attachmentMapList)) {
                    continue;
                }
                LOGGER.info("EduExpPCEditPlugin#closedCallBack chooseEduattachCloseCallBack " +
                        "row.getPrimaryKeyValue: {}", educerttypeIdStr);
                long educerttypeId = Long.parseLong(educerttypeIdStr);
                if (showIdsList.contains(String.valueOf(educerttypeId))) {
                    LOGGER.info("EduExpPCEditPlugin#closedCallBack the educerttypeId is open: {}", educerttypeId);
                    if (!notExistsAttachment(educerttypeId)) {
                        LOGGER.info("EduExpPCEditPlugin#closedCallBack the educerttypeId has saveAttachments: {}", educerttypeId);
                        continue;
                    }
                }
                //  替换附件面板上的附件
                String saveAttachments = getPageCache().get(CERT_ATTACHMENT_KEY + "-" + educerttypeId);
                // The entries cached for this panel are removed from it before the new list is
                // pushed, so they are not shown twice.
                AttachmentPanel attachmentPanel =
                        (AttachmentPanel) getControl(CERT_ATTACHMENT_KEY + "-" + educerttypeId);
                if (HRStringUtils.isNotEmpty(saveAttachments)) {
                    List<Map<String, Object>> saveAttachmentMapList =
                            SerializationUtils.fromJsonString(saveAttachments, List.class);
                    saveAttachmentMapList.forEach(attachmentPanel::remove);
                }
                List<Map<String, Object>> attachments =
                        AttachmentHelper.buildAttachmentDataFromEdit(this.getView(), "hspm_pereduexp_pdg", educerttypeId,
                                attachmentMapList);
                IClientViewProxy proxy = (IClientViewProxy) attachmentPanel.getView().getService(IClientViewProxy.class);
                proxy.setFieldProperty(attachmentPanel.getKey(), "v", attachments);
                this.getPageCache().put(CERT_ATTACHMENT_KEY + "-" + educerttypeId,
                        SerializationUtils.toJsonString(attachments));
                this.getPageCache().put("isAttachChanged", "1");

                // OCR runs on the last attachment of the list. setOCRValue acts only for the two
                // types it maps and returns for any other.
                String url = (String) attachments.get(attachments.size() - 1).get("url");
                OCR_HELPER.setOCRValue(this.getView(), educerttypeId + "", url);
                setValue("certtype-" + educerttypeId, educerttypeId);
                setCertFieldsVisible(Boolean.TRUE, String.valueOf(educerttypeId));
                getView().setVisible(Boolean.FALSE,PERCRETIPS);
                if (!showIdsList.contains(String.valueOf(educerttypeId))) {
                    showIdsList.add(String.valueOf(educerttypeId));
                }
            }
            // The shown list is persisted once, after every index has been handled.
            this.getPageCache().put(SHOWIDSLIST, SerializationUtils.toJsonString(showIdsList));
        }
    }

    /**
     * 判断教育证件类型变更时，教育证件类型是否合法
     *
     * @param eduTypeId 教育证件类型
     * @return boolean
     */
    private boolean checkCertType(Long eduTypeId) {
        // Returns whether the type id was in the list stored at open time and shows an error when
        // it was not. A list that is empty because no parameter was stored rejects every id.
        List<Long> eduTypeList = getEduTypeList();
        boolean result = eduTypeList.contains(eduTypeId);
        if (!result) {
            getView().showErrorNotification(
                    ResManager.loadKDString("教育证件类型发生变更，请退出编辑页面后再次进入。", "PereduexpinfoEditPlugin_5",
                            "hr-hspm-formplugin"));
        }
        return result;
    }

    /**
     * 获取有效的教育证件类型列表
     *
     * @return List
     */
    private List<Long> getEduTypeList() {
        // Returns the immutable empty list when the parameter is absent, so callers only read from
        // it.
        List<Long> eduTypeList = Collections.EMPTY_LIST;
        String eduTypeListStr = (String) getView().getFormShowParameter().getCustomParam(PEREDUEXPCERT_TYPE_LIST);
        if (!HRStringUtils.isEmpty(eduTypeListStr)) {
            eduTypeList = SerializationUtils.fromJsonStringToList(eduTypeListStr, Long.class);
        }
        return eduTypeList;
    }

    /**
     * Single-group layouts are handled entirely by the base class. Otherwise there are three
     * actions: the add link opens the attachment dialog, "btn_save" saves, and a "del_" key
     * removes a certificate.
     */
    @Override
    public void click(EventObject evt) {
        if (isSingleGroup()) {
            // 单分组时交给父类处理
            super.click(evt);
            return;
        }
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (HRStringUtils.equals(LABEL_HREFADDCERT, key)) {
            Set<String> educerttypeIdSet = hasAttachmentEducerttypeIdSet();
            String allowAttachSize = getAllowAttachSize();
            FormShowParameter showParameter = openEducerttypeAttachForm(educerttypeIdSet, allowAttachSize);
            this.getView().showForm(showParameter);
            return;
        }
        // expDy is a fresh education object copied from the model with the person id from the form
        // parameter. It is used only when saving a new record.
        IPageCache pageCache = getView().getPageCache();
        Map<String, Object> tabList = SerializationUtils.fromJsonString(pageCache.get("newParams"), Map.class);
        List<Map<String, Object>> groups = (List<Map<String, Object>>) tabList.get("groups");
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        HRBaseServiceHelper expHelper = new HRBaseServiceHelper("hrpi_pereduexp");
        DynamicObject expDy = expHelper.generateEmptyDynamicObject();
        DynamicObject data = getModel().getDataEntity();
        HRDynamicObjectUtils.copy(data, expDy);
        long person = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("person"));

        expDy.set("person", person);
        boolean isNoCert = false;
        // A layout with at most one group has no certificate section. Both save paths then close
        // the form right after the education row is saved.
        if (groups.size() <= 1) {
            // 没有证件分组
            isNoCert = true;
        }
        List<String> showIdsList = getShowIdsList();
        // 保存学历信息
        if ("btn_save".equals(key)) {
            // A date check failure stops the save before anything is written.
            if (!checkDate()) {
                return;
            }
            getView().getPageCache().put(IS_NOT_ALLOWED_EXE, "1");
            // The instance field may still hold its default here, so the attachment key cached by
            // initParams is restored before any panel key is built.
            String cachedAttachKey = getPageCache().get("certAttachmentKey");
            if (HRStringUtils.isNotEmpty(cachedAttachKey)) {
                CERT_ATTACHMENT_KEY = cachedAttachKey;
            }

            // Certificate field keys come from the "fields" cache that beforeBindData wrote.
            List<Object> fieldsStr = null;
            if (!isSingleGroup()) {
                List<Map<String, Object>> fields =
                        SerializationUtils.fromJsonString(getView().getPageCache().get("fields"), List.class);
                fieldsStr =
                        fields.stream().map(field -> field.get("number")).collect(Collectors.toList());
            }

            // In edit mode, a stored certificate whose type is no longer shown is deleted before
            // the rest is saved. For example, with loaded {1010: 555, 1020: 556} and shown
            // ["1010"], row 556 is deleted. The map keys are strings after JSON, so they compare
            // directly with the shown ids.
            if (status.equals(OperationStatus.EDIT)) {
                HashMap<String, Object> indexAndCertIdMap = (HashMap<String, Object>)
                        SerializationUtils.fromJsonString(getView().getPageCache().get("indexAndCertIdMap"), Map.class);
                // 在编辑时，如果发现有绑定但是没关联证件id的对象需要执行op为delete的操作
                for (Map.Entry<String, Object> entry : indexAndCertIdMap.entrySet()) {
                    // 如果在关联的数据库里面有的数据没在页面上展示，则将其逻辑删除
                    if (!showIdsList.contains(entry.getKey())) {
                        // The deletion runs through a mobile edit plugin instance bound to this
                        // view.
                        AbstractMobileFormDrawEdit abstractMobileFormDrawEdit = new AbstractMobileFormDrawEdit();
                        abstractMobileFormDrawEdit.setView(this.getView());
                        abstractMobileFormDrawEdit.delData("hrpi_pereduexpcert", (Long) entry.getValue());
                    }
                }
                // 编辑时，保存学历 & 保存证件信息
                saveWhenEdit(isNoCert, showIdsList, fieldsStr, person, formShowParameter.getCustomParam("pkid"));
            } else if (status.equals(OperationStatus.ADDNEW)) {
                // In add mode, the education row is inserted first, then one certificate row per
                // shown type.
                saveWhenAddNew(isNoCert, expDy, showIdsList, fieldsStr, person);
            }
        } else if (key.contains("del_")) {
            // 如果是证件的删除 key:del_xxxxxx;
            String[] split = key.split("_");
            // 获取证件的后缀
            String suffix = split[1];
            // 隐藏该证件
            setCertFieldsVisible(Boolean.FALSE, suffix);
            // 从显示的证件列表中移除
            showIdsList.remove(suffix);
            // "del_1010" yields suffix "1010". The type is hidden, dropped from the shown list and
            // has its fields cleared. The tip reappears when the list becomes empty. Stored rows
            // are deleted only at save, by the map comparison above.
            getPageCache().put(SHOWIDSLIST, SerializationUtils.toJsonString(showIdsList));
            if (showIdsList.size() == 0) {
                getView().setVisible(Boolean.TRUE, "percretips");
            }
            setCertFieldNull(suffix);
        }

    }

    /**
     * 将证件对应字段全部设为null
     *
     * @param suffix 证件类型id
     */
    private void setCertFieldNull(String suffix) {
        // Clears every certificate field of one type. Each cached key is re-suffixed, so
        // "number-1010" with suffix "1020" clears "number-1020".
        List<Map<String, Object>> fieldList =
                SerializationUtils.fromJsonString(getView().getPageCache().get("fields"), List.class);
        List<String> numberFieldList =
                fieldList.stream().map(propMap -> (String) propMap.get("number")).collect(Collectors.toList());
        for (String numberField : numberFieldList) {
            String onlyFieldName = numberField.split("-")[0];
            getModel().setValue(onlyFieldName + "-" + suffix, null);
        }
    }

    /**
     * 查某个教育证件类型对应的人员证件数据
     *
     * @param suffix 教育证件类型id
     * @return DynamicObject
     */
    private DynamicObject getPersonCertDynByCertId(String suffix) {
        // Returns the id and name of the certificate row for the form's person and the given type,
        // or null when none exists.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_pereduexpcert");
        Long personId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("person"));
        QFilter filter = new QFilter("person", "=", personId);
        filter.and(new QFilter("certtype", "=", Long.parseLong(suffix)));
        return helper.queryOne("id, name", new QFilter[]{filter});
    }

    /**
     * 初始化附件大小
     *
     * @param certGroup
     */
    private void initAllowAttachSize(Map<String, Object> certGroup) {
        // Caches the maxcount of the first "attachmentpanelap_std" field of the certificate
        // template as allowAttachSize. Without such a field nothing is cached, and
        // getAllowAttachSize returns null.
        List<Map<String, Object>> fieldsList = (List<Map<String, Object>>) certGroup.get("fields");
        if (!CollectionUtils.isEmpty(fieldsList)) {
            for (Map<String, Object> fields : fieldsList) {
                String number = (String) fields.get("number");
                if ("attachmentpanelap_std".equals(number)) {
                    int maxcount = (int) fields.get("maxcount");
                    LOGGER.info("attachmentpanelap_std maxcount: {}", maxcount);
                    getPageCache().put("allowAttachSize", String.valueOf(maxcount));
                    return;
                }
            }
        }
    }

    /**
     * 获取可以附件上传数量
     *
     * @return String
     */
    private String getAllowAttachSize() {
        return this.getPageCache().get("allowAttachSize");
    }

    /**
     * 获取有附件的教育证件id集合，用于跳转打开打开附件上传的时候计算可上传的文件数量
     *
     * @return Set<String>
     */
    private Set<String> hasAttachmentEducerttypeIdSet() {
        // Collects the shown type ids whose panel has a non-empty cached attachment list. The
        // attachment dialog receives them together with the allowed size.
        List<String> showIdsList = getShowIdsList();
        Set<String> educerttypeIdSet = new HashSet<>();
        if (!showIdsList.isEmpty()) {
            for (Object educerttypeId : showIdsList) {
                if (notExistsAttachment(educerttypeId)) {
                    continue;
                }
                educerttypeIdSet.add(String.valueOf(educerttypeId));
            }
        }
        return educerttypeIdSet;
    }

    /**
     * 是否存在附件 false:存在 true:不存在
     *
     * @param educerttypeId 教育证件id
     * @return get attachments is empty
     */
    private boolean notExistsAttachment(Object educerttypeId) {
        // True when the cached list for the type's panel is absent or empty, false when it holds
        // at least one attachment.
        String attachments = this.getPageCache().get(CERT_ATTACHMENT_KEY + "-" + educerttypeId);
        if (HRStringUtils.isEmpty(attachments)) {
            return true;
        }
        List<Map<String, Object>> attachmentMapList =
                SerializationUtils.fromJsonString(attachments, List.class);
        return CollectionUtils.isEmpty(attachmentMapList);
    }

    /**
     * 打开教育证件附件上传页面
     *
     * @param educerttypeIdSet  educerttypeIdSet
     * @param allowAttachSize allowAttachSize
     */
    public FormShowParameter openEducerttypeAttachForm(Set<String> educerttypeIdSet, String allowAttachSize) {
        // Opens the upload dialog as a modal, passing the ids that already have attachments and
        // the allowed count. The result returns under CHOOSEEDUATTACH_CLOSECALLBACK.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hspm_eduattach");
        showParameter.setCustomParam("hasAttachEducerttype", SerializationUtils.toJsonString(educerttypeIdSet));
        showParameter.setCustomParam("allowAttachSize", allowAttachSize);
        showParameter.setCloseCallBack(new CloseCallBack(this, CHOOSEEDUATTACH_CLOSECALLBACK));
        showParameter.setHasRight(true);
        OpenStyle style = getOpenStyle();
        showParameter.setOpenStyle(style);
        return showParameter;
    }

    /**
     * 判断时间是否合法
     *
     * @return boolean 合法返回true, 不合法返回false
     */
    private boolean checkDate() {
        // Passes when either date field is missing from the layout or either date is empty. It
        // fails with an error only when the admission date is later than the graduation date;
        // equal dates pass.
        if (!isFieldExist("admissiondate")) {
            return true;
        }
        DynamicObject data = getModel().getDataEntity();
        Date admissionDate = data.getDate("admissiondate");
        if (admissionDate != null) {
            if (!isFieldExist("gradutiondate")) {
                return true;
            }
            Date graduateDate = data.getDate("gradutiondate");
            // 入学日期 不能晚于  毕业日期
            if ((graduateDate != null) && (admissionDate.compareTo(graduateDate) > 0)) {
                getView().showErrorNotification(ResManager.loadKDString("入学日期应早于毕业日期。", "EducationExpEditPlugin_7",
                        "hr-hspm-formplugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * 判断是否只有一个分组
     *
     * @return boolean
     */
    private boolean isSingleGroup() {
        // Reads "params" as getEntityType left it, so an expanded layout counts as multi-group.
        // True only for exactly one group.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String tabInfo = (String) formShowParameter.getCustomParam("params");
        Map<String, Object> tabList = SerializationUtils.fromJsonString(tabInfo, Map.class);
        List<Map<String, Object>> groups = (List<Map<String, Object>>) tabList.get("groups");
        return groups.size() == 1;
    }

    /**
     * 编辑时，保存学历信息 & 保存证件信息
     *
     * @param isNoCert
     * @param showIdsList
     * @param fieldsStr
     * @param person
     * @param pkValue
     */
    private void saveWhenEdit(boolean isNoCert, List<String> showIdsList, List<Object> fieldsStr, Object person,
                              Object pkValue) {
        // "isHighAudit" picks how the education row is saved. Without an audited highest-degree
        // field, single-row update data is built first. With one, the other updateAttachData
        // overload is used. In both cases the education attachments are saved with id 0L.
        boolean isHighAudit = Boolean.parseBoolean(this.getPageCache().get("isHighAudit"));

        Map<String, Object> result = null;
        if (!isHighAudit) {
            DynamicObjectCollection models =
                    this.buildUpdateSingleAttachData("hrpi_pereduexp", this.getView(), null, null);
            result = this.updateAttachData("hrpi_pereduexp", this.getView(), models, false);
            successAfterSave(0L, result, this.getAttachmentKey(), "hrpi_pereduexp");
        } else {
            result = this.updateAttachData("hrpi_pereduexp", this.getView(), false, null);
            successAfterSave(0L, result, this.getAttachmentKey(), "hrpi_pereduexp");
        }

        if (isNoCert) {
            // 只有学历时，保存后直接关闭界面
            closeView(this.getView(), result, this.getView().getParentView());
            return;
        }
        /**
         * 保存证件信息并且关闭界面
         */
        HashMap<String, Object> indexAndCertIdMap = (HashMap<String, Object>)
                SerializationUtils.fromJsonString(getView().getPageCache().get("indexAndCertIdMap"), Map.class);
        // For each shown type, a type with a stored row id updates a copy of that row. A type
        // without one is added as a new row linked to this record and person.
        HRBaseServiceHelper certHelper = new HRBaseServiceHelper("hrpi_pereduexpcert");
        if (showIdsList != null) {
            // 对每个要添加的证件进行遍历
            Map<String, Object> resultMap;
            for (int i = 1; i <= showIdsList.size(); i++) {
                DynamicObjectCollection certDys = new DynamicObjectCollection();
                DynamicObject certDy = certHelper.generateEmptyDynamicObject();
                DynamicObject data = null;
                // 将key从页面上获取数据
                String suffix = showIdsList.get(i-1);
                // 对应有关联页签和数据的，用已有的在数据库里的DynamicObject，还没保存的用新的
                Object idValue = indexAndCertIdMap.get(suffix);
                if (idValue != null) {
                    // The stored row is copied into a fresh object. Person-model values and the
                    // form's fields are then applied over it before the update.
                    data = certHelper.loadSingle(idValue+"");

                    HRDynamicObjectUtils.copy(data, certDy);
                    Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
                    // 设置人员和业务主键信息
                    PersonModelUtil.setPersonModelValue(certDy, customParams);

                    copyValue(fieldsStr, certDy, suffix);
                    certDy.set("pereduexp", pkValue);
                    certDy.set("certtype", suffix);

                    // The certificate row id is cached for the attachment save below.
                    getView().getPageCache().put("hrpi_pereduexpcertpkid", idValue + "") ;

                    certDys.add(toCopyUpdateDy(suffix, certHelper, data, null, null,
                            "hrpi_pereduexpcert", null));
                    resultMap = updateAttachData("hrpi_pereduexpcert", this.getView(), certDys, false);
                } else {
                    this.copyValue(fieldsStr, certDy, suffix);
                    certDy.set("person", person);
                    certDy.set("pereduexp", pkValue);
                    certDy.set("certtype", Long.valueOf(suffix));

                    resultMap = this.addAttachData(
                            suffix, "hrpi_pereduexpcert", this.getView(), certDy, false);
                }

                String attachKey = CERT_ATTACHMENT_KEY + "-" + suffix;
                String s = this.getPageCache().get(attachKey);
                if (s != null) {
                    String certId = getView().getPageCache().get("hrpi_pereduexpcertpkid");
                    certId = HRStringUtils.isEmpty(certId) ? "0" : certId;
                    // The cached id outlives the loop, so a new row resets it to "0" and does not
                    // reuse the previous type's id.
                    if (idValue == null) {
                        certId = "0";
                    }
                    // Certificate attachments are saved only when a list is cached for the type's
                    // panel.
                    this.successAfterSave(certId, resultMap, attachKey, "hrpi_pereduexpcert");
                }
            }
        }
        closeView(this.getView(), result, this.getView().getParentView());
    }

    /**
     * 新增时，保存学历信息 & 保存证件信息
     *
     * @param isNoCert
     * @param expDy
     * @param showIdsList
     * @param fieldsStr
     * @param person
     */
    private void saveWhenAddNew(boolean isNoCert, DynamicObject expDy, List<String> showIdsList,
                                List<Object> fieldsStr, Object person) {
        // Inserts the education row and saves its attachments. When no certificate group exists it
        // closes. Otherwise it finds the new row id and adds one certificate row per shown type.
        HRBaseServiceHelper certHelper = new HRBaseServiceHelper("hrpi_pereduexpcert");
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();

        Map<String, Object> result =
                this.addAttachData("0", "hrpi_pereduexp", this.getView(), expDy, dynamicObjects, false);
        this.successAfterSave(0L, result, this.getAttachmentKey(), "hrpi_pereduexp");

        if (isNoCert) {
            // 没有证件分组时，保存后直接关闭界面
            closeView(this.getView(), result, this.getView().getParentView());
            return;
        }
        Long newInsertEduExpId;
        Object dataMap = result.get("data");
        // With a data result and exactly one built object, the id is the last entry of the first
        // result's "ids". Otherwise it falls back to "pkid", which switchAddData writes when it
        // generates an id. Without either id, no certificate is saved and the form stays open.
        if (!(dataMap == null || dynamicObjects.size() != 1)) {
            List<Long> longs = (List<Long>) ((List<Map<String, Object>>) dataMap).get(0).get("ids");
            newInsertEduExpId = longs.get(longs.size() - 1);
        } else {
            Long customParam = (Long) this.getView().getFormShowParameter().getCustomParam("pkid");
            Long pkid = customParam == null ? 0L : customParam;
            if (pkid == 0L) {
                return;
            }
            newInsertEduExpId = pkid;
        }
        getPageCache().put("newInsertEduExpId", newInsertEduExpId+"");

        DynamicObject data = getModel().getDataEntity();
        // 对每个要添加的证件进行遍历
        for (int i = 1; i <= showIdsList.size(); i++) {
            DynamicObject certDy = certHelper.generateEmptyDynamicObject();
            // 将key从页面上获取数据
            String suffix = showIdsList.get(i-1);
            // The template key is reduced to its column and re-suffixed with this type. For type
            // 1020, "number-1010" reads model field "number-1020" and writes column "number".
            // Basedata values are stored as their primary key.
            for (Object certField : fieldsStr) {
                String certFieldStr = String.valueOf(certField);
                String dbField = certFieldStr.split("-")[0];
                String realCertStr = dbField + "-" + suffix;
                Object value = data.get(realCertStr);
                if (value instanceof DynamicObject) {
                    Object id = ((DynamicObject) value).getPkValue();
                    certDy.set(dbField, id);
                    continue;
                }
                certDy.set(dbField, value);
            }
            certDy.set("person", person);
            certDy.set("certtype", Long.valueOf(suffix));
            certDy.set("pereduexp", newInsertEduExpId);
            Map<String, Object> resultMap = this.addAttachData(suffix, "hrpi_pereduexpcert", this.getView(), certDy, false);

            String attachKey = CERT_ATTACHMENT_KEY + "-" + suffix;
            String s = this.getPageCache().get(attachKey);
            if (s != null) {
                this.successAfterSave(0L, resultMap, attachKey, "hrpi_pereduexpcert");
            }
        }
        closeView(this.getView(), result, this.getView().getParentView());
    }

    /**
     * 复制字段值
     *
     * @param fieldsStr
     * @param certDy
     * @param suffix
     */
    private void copyValue(List<Object> fieldsStr, DynamicObject certDy, String suffix) {
        // The same column mapping as in saveWhenAddNew: each template key is re-suffixed to read
        // the model, and a DynamicObject value is stored as its primary key.
        for (Object certField : fieldsStr) {
            String certFieldStr = String.valueOf(certField);
            String dbField = certFieldStr.split("-")[0];
            String modelField = dbField + "-" + suffix;
            Object value = this.getModel().getDataEntity().get(modelField);
            if (value instanceof DynamicObject) {
                certDy.set(dbField, ((DynamicObject) value).getPkValue());
                continue;
            }
            certDy.set(dbField, value);
        }
    }

    /**
     * 设置是否首条学历
     */
    private void setIsHighestDegree() {
        // Queries the person's current-version rows with datastatus 1. When there are none, this
        // record becomes the first and ishighestdegree defaults to "1". The base panels are shown
        // either way and flexpanelap11 is hidden.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        HRBaseServiceHelper eduHelper = new HRBaseServiceHelper("hrpi_pereduexp");
        Object person = formShowParameter.getCustomParam("person");
        // 过滤出对象
        DynamicObject[] exps = eduHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("person", "=", person),
                new QFilter("iscurrentversion", "=", "1"), new QFilter("datastatus", "=", "1")});
        getView().setVisible(false, "flexpanelap11");
        getView().setVisible(true, "containerflex_0", "entryentity", "label0", "tiplabel");
        // 一份学历都没有，这次作为首份学历
        if (exps.length == 0) {
            setValue("ishighestdegree", "1");
        }
    }

    /**
     * 编辑时，beforeBindData后续的设值操作
     *
     * @param data
     * @param formShowParameter
     */
    private void ifEditBeforeBindData(DynamicObject data, FormShowParameter formShowParameter) {
        // The current-version row with the "pkid" id is looked up first, because it may be gone.
        // When it is found, the values are loaded, the school-record container is shown only for
        // one specific graduate-school id, and the certificates are loaded.
        QFilter qFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter idFilter = new QFilter("id", "=", Long.parseLong((String) formShowParameter.getCustomParam("pkid")));
        DynamicObject expDy = HRPI_PEREDUEXP_HELPER.queryOne("collegecountry", new QFilter[]{qFilter, idFilter});
        // 数据此时可能已被删除
        if (expDy != null) {
            getView().setVisible(true, "containerflex_0", "entryentity", "label0", "tiplabel");
            setValueFromDb(formShowParameter, "hrpi_pereduexp", null);

            DynamicObject graduateSchool = data.getDynamicObject("graduateschool");
            if (graduateSchool != null && 1386848073895945216L == graduateSchool.getLong("id")) {
                getView().setVisible(true, "containerflex_0schoolrecord");
            } else {
                getView().setVisible(false, "containerflex_0schoolrecord");
            }

            setCertValueFromDb(formShowParameter, "hrpi_pereduexpcert");
        } else {
            getView().showErrorNotification(ResManager.loadKDString("数据可能已被删除,请联系管理员。", "EducationExpEditPlugin_10",
                    "hr-hspm-formplugin"));
        }
    }

    /**
     * 学校发生变化，判断学历要不要显示
     */
    private void ifSchoolChanged() {
        // Acts only when the entity has "schoolrecord". A school with the specific id shows and
        // enables the container and clears its value. Any other non-null school hides it. A null
        // school changes nothing here.
        DynamicObject data = getModel().getDataEntity();
        DynamicObject graduateSchool = data.getDynamicObject("graduateschool");
        boolean isContainsRecord=getModel().getDataEntityType().getAllFields().containsKey("schoolrecord");
        if(isContainsRecord){
            if (graduateSchool != null) {
                if (1386848073895945216L == graduateSchool.getLong("id")) {
                    getView().setVisible(true, "containerflex_0schoolrecord");
                    getView().setEnable(true, "schoolrecord");
                    getModel().setValue("schoolrecord", "");
                } else {
                    getView().setVisible(false, "containerflex_0schoolrecord");
                }
            }
        }
    }

    /**
     * 教育经历（PC端）字段值改变事件
     *
     * @param args
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Only the first change in the set is read. A non-null value drives the school, date and
        // highest-degree reactions. A cleared graduate school hides the school-record field. The
        // base class always runs last.
        String name = args.getProperty().getName();
        ChangeData changeData = args.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        if (newValue != null) {
            switch (name) {
                case "graduateschool":
                    ifSchoolChanged();
                    break;
                case "admissiondate":
                case "gradutiondate":
                    checkDate();
                    break;
                case "ishighestdegree":
                    String isHighestDegree = String.valueOf(newValue);
                    if (HRStringUtils.equals(isHighestDegree, "1")) {
                        getView().showTipNotification(ResManager.loadKDString("该学历将成为最高学历。","EducationExpEditPlugin_8", "hr-hspm-formplugin"));
                    }
                    break;
                default:
                    break;
            }
        } else if (HRStringUtils.equals(name, "graduateschool")) {
            getView().setVisible(false, "schoolrecord");
        }
        super.propertyChanged(args);
    }

    /**
     * A certificate panel in a multi-group layout has callback key "<key>-<typeId>". The suffix
     * drives OCR on the last uploaded URL, the shown list, the panels (unless ONLY_ATTACH is set)
     * and certtype. The base attachment panel and single-group layouts go straight to the default
     * upload.
     */
    public void upload(UploadEvent evt) {
        String callbackKey = evt.getCallbackKey();
        if (!isSingleGroup() && !callbackKey.equals(getAttachmentKey())){
            String suffix = callbackKey.split("-")[1];
            Object[] urls = evt.getUrls();
            String url = ((Map<String, String>) urls[urls.length - 1]).get("url");

            /**
             * 自动识别文件的内容
             */
            OCR_HELPER.setOCRValue(getView(), suffix, url);
            List<String> showIdsList = getShowIdsList();
            if (!showIdsList.contains(suffix)) {
                showIdsList.add(suffix);
            }
            this.getPageCache().put(SHOWIDSLIST, SerializationUtils.toJsonString(showIdsList));
            String onlyAttach = getView().getPageCache().get(ONLY_ATTACH);
            if (HRStringUtils.isEmpty(onlyAttach)) {
                getView().setVisible(Boolean.TRUE, "containerflex_" + suffix, "label"+suffix, "linepanelbackcolor-" + suffix);
            }
            setValue("certtype-" + suffix, suffix);
            defaultUploadAttachment(evt);
            return;
        }
        defaultUploadAttachment(evt);
    }

    /**
     * Supplies a Label with this plugin as click listener for any "del_" key. Those labels are
     * drawn at runtime by drawFormTitleFlex.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        if (e.getKey().contains("del_")) {
            Label label = new Label();
            label.setKey(e.getKey());
            label.addClickListener(this);
            label.setView(getView());
            e.setControl(label);
        }
    }

    @Override
    protected void dataFieldInputLimit() {
        super.dataFieldInputLimit();
    }

    /**
     * Runs when building update data. For objects with a highest-degree field, and only when that
     * field is not audited, it compares the stored row read by "pkid" with the new value. A change
     * from true to false closes the person's highest degree and a change from false to true opens
     * it. No change does nothing.
     */
    @Override
    protected void switchUpdateData(DynamicObjectCollection objectCollection, DynamicObject dynamicObject) {
        super.switchUpdateData(objectCollection, dynamicObject);
        // 只处理含最高学历字段的数据
        if (!dynamicObject.getDataEntityType().getProperties().containsKey("ishighestdegree")) {
            return;
        }
        boolean isHighAudit = Boolean.parseBoolean(this.getPageCache().get("isHighAudit"));
        if (!isHighAudit) {
            String pkId = (String) getView().getFormShowParameter().getCustomParam("pkid");
            DynamicObject oldDy = HRPI_PEREDUEXP_HELPER.queryOne(pkId);
            // 原先数据是首份学历，修改后不再是了，应该关掉
            if (oldDy.getBoolean("ishighestdegree") && !dynamicObject.getBoolean("ishighestdegree")) {
                BusinessUtils.closeHighestDegree(HRPI_PEREDUEXP_HELPER, oldDy.getLong("person.id"), objectCollection, oldDy);
            }
            // 原先数据不是首份学历，修改后是了，应该开启
            else if (!oldDy.getBoolean("ishighestdegree") && dynamicObject.getBoolean("ishighestdegree")) {
                BusinessUtils.openHighestDegree(HRPI_PEREDUEXP_HELPER, oldDy.getLong("person.id"), objectCollection);
            }
        }
    }

    /**
     * Runs when building add data for objects with a highest-degree field. A first object with id
     * 0 gets a generated id, which is also written to "pkid", the value saveWhenAddNew falls back
     * to.
     */
    @Override
    protected void switchAddData(DynamicObjectCollection objectCollection, DynamicObject dynamicObject) {
        super.switchAddData(objectCollection, dynamicObject);
        // 只处理含最高学历字段的数据
        if (!dynamicObject.getDataEntityType().getProperties().containsKey("ishighestdegree")) {
            return;
        }
        // 新数据没有id时手动生成一个，并回写到页面参数
        if (objectCollection != null && objectCollection.size() > 0) {
            DynamicObject object = objectCollection.get(0);
            if (object.getLong("id") == 0L) {
                long longId = ORM.create().genLongId(dynamicObject.getDataEntityType().getName());
                object.set("id", longId);
                getView().getFormShowParameter().setCustomParam("pkid", longId);
            }
        }
        // 如果不走审批流，设置首份为1
        boolean isHighAudit = Boolean.parseBoolean(this.getPageCache().get("isHighAudit"));
        // Without an audited highest-degree field, a new row flagged "1" opens the highest degree
        // for the form's person.
        if (!isHighAudit && "1".equals(dynamicObject.getString("ishighestdegree"))) {
            Long personId = (Long) getView().getFormShowParameter().getCustomParam("person");
            BusinessUtils.openHighestDegree(HRPI_PEREDUEXP_HELPER, personId, objectCollection);
        }
    }

    /**
     * OCR support for certificate images. It holds no state, so one static instance is shared.
     */
    public static class OCRHelper {
        /**
         * @param view
         */
        public void initOcrTipsFlex(IFormView view) {
            // Asks the employee service for the person's status. With OCR off or unlicensed, the
            // OCR tip is hidden. Otherwise, the add link is hidden when the person is known, the
            // status is false, and either editing of info classes is not allowed or the view lacks
            // edit permission.
            Object personId = view.getFormShowParameter().getCustomParam("person");
            // 查询人员在离职状态
            Map<Long, Boolean> personIdVsStatusMap = (Map<Long, Boolean>) HRMServiceHelper.invokeHRMPService("hrpi",
                    "IHRPIEmployeeService", "checkEmployeeStatus",
                    new Object[]{Collections.singletonList(personId), "person"});
            if (!HpfsParamUtil.isOpenOcr() || !HROcrValidateServiceHelper.checkOcrLicenseGroup()) {
                LOGGER.info("OcrHelper#initOcrTipsFlex checkOcrLicenseGroup is false.");
                view.setVisible(Boolean.FALSE, "ocrtips");
            } else if (personId != null && !personIdVsStatusMap.get(personId)
                    && (!BusinessUtils.isAllowInfoClassifyEdit() || !PereduexpinfoOcrHelper.validEditPerm(view))) {
                view.setVisible(Boolean.FALSE, LABEL_HREFADDCERT);
            }
        }

        /**
         * 学习经历OCR识别数据填充（学位和学历）
         *
         * @param view           IFormView
         * @param educerttypeIdStr 教育证件id
         */
        private void setOCRValue(IFormView view, String educerttypeIdStr, String imgUrl) {
            // Runs only with OCR enabled and licensed, and only for type ids "1010" and "1020".
            // Each maps to its own recognizer number; any other id returns at once.
            if (!HpfsParamUtil.isOpenOcr() || !HROcrValidateServiceHelper.checkOcrLicenseGroup()) {
                return;
            }
            String number = "";
            switch (educerttypeIdStr) {
                case "1010":
                    // 毕业证书
                    number = "OPM-Diploma";
                    break;
                case "1020":
                    // 学位证书
                    number = "OPM-CertificateOfDegree";
                    break;
                default:
                    return;
            }
            if (HRStringUtils.isEmpty(number)) {
                return;
            }

            // The loading mask is always removed in finally. A null result, a non-zero error code
            // or any exception ends with a notification and leaves the fields as they were.
            view.showLoading(new LocaleString(
                    ResManager.loadKDString("证件内容智能识别中，请稍候。", "PereduexpinfoEditPlugin_2",
                            "hr-hspm-formplugin")));
            try {
                AlgoResultData data =
                        ServiceFactory.getService(IHspmOcrService.class).distinguishOcrImage(
                                view.getEntityId(), number, imgUrl);
                LOGGER.info("MBOCRData1=={}", SerializationUtils.toJsonString(data));
                LOGGER.info("imgUrl=={}", imgUrl);
                if (data == null) {
                    view.showErrorNotification(ResManager.loadKDString("OCR识别失败，无法填充字段。",
                            "PercreDrawPlugin_35", "hr-hspm-formplugin"));
                    return;
                }
                if (data.getErrorCode() != 0) {
                    view.showErrorNotification(data.getDescription());
                    return;
                }
                LOGGER.info("expdata=={}", data.getData());
                IDataModel dataModel = view.getModel();
                switch (educerttypeIdStr) {
                    //毕业证
                    case "1010":
                        // The generic result is turned into a typed result by a JSON round trip.
                        // For "1010" the typed result fills the certificate number, major, school,
                        // education, school system and the admission and graduation dates. For
                        // "1020" it fills the number, major, school, education and degree.
                        EducationResult educationResult =
                                SerializationUtils.fromJsonString(SerializationUtils.toJsonString(data.getData()), EducationResult.class);
                        LOGGER.info("educationResult=={}", educationResult);
                        setEducationOCRValue(dataModel, educationResult, educerttypeIdStr);
                        break;
                    // 学位证
                    case "1020":
                        DegreeResult degreeResult =
                                SerializationUtils.fromJsonString(SerializationUtils.toJsonString(data.getData()), DegreeResult.class);
                        LOGGER.info("degreeResult=={}", degreeResult);
                        setDegreeOCRValue(dataModel, degreeResult, educerttypeIdStr);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                view.showErrorNotification(
                        ResManager.loadKDString("OCR识别失败，无法填充字段。", "PercreDrawPlugin_35", "hr-hspm-formplugin"));
                LOGGER.error("OcrHelper#setOCRValue error!", e);
            } finally {
                view.hideLoading();
            }
        }

        /**
         * 填充OCR字段数据（毕业证）
         *
         * @param dataModel        IDataModel
         * @param educationResult  EducationResult
         * @param educerttypeStr 毕业证
         */
        private void setEducationOCRValue(IDataModel dataModel, EducationResult educationResult, String educerttypeStr) {
            // 毕业证编号
            setOCRTextValue(dataModel, "number-"+educerttypeStr, educationResult.getDiplomaId());
            // 专业
            setOCRTextValue(dataModel, "major", educationResult.getDiscipline());
            // 学校基础资料
            isAuditBaseData(dataModel, "graduateschool", educationResult.getSchool(), "hbss_college");
            // 学历
            isAuditBaseData(dataModel, "education", educationResult.getEducation(), "hbss_diploma");
            // 学制
            setOCRTextValue(dataModel, "schoolsystem", educationResult.getYears());
            // 入学日期
            setOCRDateValue(dataModel, "admissiondate", educationResult.getStartYear());
            // 毕业日期
            setOCRDateValue(dataModel, "gradutiondate", educationResult.getEndYear());

        }

        /**
         * OCR字段数据填充（学位证）
         *
         * @param dataModel    IDataModel
         * @param degreeResult DegreeResult
         * @param educerttypeStr 学位证
         */
        private void setDegreeOCRValue(IDataModel dataModel, DegreeResult degreeResult, String educerttypeStr) {
            // 学位证编号
            setOCRTextValue(dataModel, "number-"+educerttypeStr, degreeResult.getDegreeCertificationId());
            // 专业
            setOCRTextValue(dataModel, "major", degreeResult.getDiscipline());
            // 学校(基础资料)
            isAuditBaseData(dataModel, "graduateschool", degreeResult.getSchool(), "hbss_college");
            // 学历(基础资料)
            isAuditBaseData(dataModel, "education", degreeResult.getEducation(), "hbss_diploma");
            // 学位
            isAuditBaseData(dataModel, "degree", degreeResult.getDegree(), "hbss_degree");
        }

        /**
         * OCR字段赋值基础资料
         * @param dataModel
         * @param toField
         * @param name
         * @param formId
         */
        private void isAuditBaseData(IDataModel dataModel, String toField, String name, String formId) {
            // Finds basedata of formId by exact name among records with enable "1" and status "C".
            // The field is set only when the model declares it and a record is found; otherwise it
            // keeps its value.
            if (isFieldExist(dataModel, toField)) {
                HRBaseServiceHelper helper = new HRBaseServiceHelper(formId);
                QFilter qFilter = new QFilter("name", "=", name).and("enable", "=", "1").and("status", "=", "C");
                DynamicObject dynamicObject = helper.loadDynamicObject(qFilter);
                if (dynamicObject != null) {
                    dataModel.setValue(toField, dynamicObject);
                }
            }
        }

        /**
         * OCR字段赋值
         *
         * @param dataModel IDataModel
         * @param toField   字段key
         * @param value     字段value
         */
        private void setOCRTextValue(IDataModel dataModel, String toField, String value) {
            // Skips keys the model does not declare, such as a suffixed number field whose type is
            // not in the layout.
            if (isFieldExist(dataModel, toField)) {
                dataModel.setValue(toField, value);
            }
        }

        /**
         * OCR字段赋值
         *
         * @param dataModel IDataModel
         * @param toField   字段key
         * @param value     字段Date
         */
        private void setOCRDateValue(IDataModel dataModel, String toField, String value) {
            // The localized year mark becomes "-" and the month mark is dropped, then a one-digit
            // month is zero-padded and the text parsed as yyyy-MM. "2015年9月" becomes "2015-9",
            // then "2015-09", which is 1 September 2015. If parsing fails, the field is set to
            // null.
            try {
                if (isFieldExist(dataModel, toField)) {
                    String date = value.replace(ResManager.loadKDString("年", "EducationExpEditPlugin_1", "hr-hspm-formplugin"), "-");
                    date = date.replace(ResManager.loadKDString("月", "EducationExpEditPlugin_2", "hr-hspm-formplugin"), "");
                    String[] split = date.split("-");
                    String month = split[1];
                    if (Integer.parseInt(month) <= 9) {
                        month = "0" + month;
                    }
                    String newDateStr = split[0] + "-" + month;
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
                    Date newDate = null;
                    try {
                        newDate = format.parse(newDateStr);
                    } catch (ParseException eve) {
                        LOGGER.error("setOCRDateValueException", eve);
                    }
                    dataModel.setValue(toField, newDate);
                }
            }catch (ArrayIndexOutOfBoundsException | NumberFormatException exp){
                // A value without a numeric month part, such as "2015年", leaves the field unchanged
                // and is only logged.
                LOGGER.error("SetOCRDateValue===",exp);
            }
        }

        /**
         * 判断数据实体是否存在指定字段
         * @param dataModel IDataModel
         * @param key       数据实体字段key
         * @return true 存在; false 不存在
         */
        protected boolean isFieldExist(IDataModel dataModel, String key) {
            // Checks the model's entity type for the key among all its fields.
            return dataModel.getDataEntityType().getAllFields().containsKey(key);
        }
    }

    /**
     * Rebuilds attachment entries from the upload dialog into the map shape that attachment panels
     * and the save step read.
     */
    public static class AttachmentHelper {
        /**
         * 附件url前缀
         */
        private static final String ATTACH_FILE_POSITION = "/download.do?path=/";
        /**
         * 正则匹配关键字
         */
        private static final String ATTACH_FILE_PATH_REG = "path=/";

        /**
         * 初始化附件数据
         * @param attachObjList 附件数据
         * @return List<Map<String, Object>>
         */
        public static List<Map<String, Object>> buildAttachmentDataFromEdit(IFormView view, String entityNum,
                                                                            long educerttypeId,
                                                                            List<Map<String, Object>> attachObjList) {
            // One map is produced per input attachment. Name and description come from locale
            // maps, the URL goes through getAttachUrl, and a missing uid is filled from the
            // memory-cache uid. The panel key is the cached attachment key plus the type id. Any
            // failure to parse the dates leaves createdate, uploadTime and lastModified unset.
            List<Map<String, Object>> attachDataList = new ArrayList<>(10);
            for (Map<String, Object> attachObj : attachObjList) {
                Map<String, Object> attachMap = new HashMap<>(16);
                attachMap.put("type", attachObj.get("type"));
                attachMap.put("description", LocaleString.fromMap((LinkedHashMap<String, String>) attachObj.get("description")).getLocaleValue());
                String name = LocaleString.fromMap((LinkedHashMap<String, String>) attachObj.get("name")).getLocaleValue();
                attachMap.put("name", name);
                String saveUrl = getAttachUrl((String) attachObj.get("url"), name);
                attachMap.put("url", saveUrl);
                attachMap.put("previewurl", attachObj.get("previewurl"));
                // 附件标识
                String uid = (String) attachObj.get("uid");
                if (HRStringUtils.isEmpty(uid)) {
                    uid = MemoryCacheSyncStatusMange.getUid() + "";
                }
                attachMap.put("uid", uid);
                attachMap.put("size", attachObj.get("size"));
                attachMap.put("fattachmentpanel", view.getPageCache().get("certAttachmentKey") + "-" + educerttypeId);
                attachMap.put("entityNum", entityNum);
                attachMap.put("status", "success");

                // The client is "mobile" when either the request context reports a mobile client
                // or the view is a mobile view, and "web" otherwise.
                boolean isWeb = !"mobile".equals(RequestContext.get().getClient()) && !(view instanceof IMobileView);
                attachMap.put("client", isWeb ? "web" : "mobile");

                try {
                    Date createtime = HRDateTimeUtils.parseDate((String) attachObj.get("createtime"));
                    attachMap.put("createdate", createtime);
                    attachMap.put("uploadTime", HRDateTimeUtils.parseDate((String) attachObj.get("modifytime")).getTime());
                    attachMap.put("lastModified", System.currentTimeMillis());
                } catch (ParseException e) {
                    EduExpPCEditPlugin.LOGGER.error("EduExpPCEditPlugin#buildAttachmentDataFromEdit parseDate error!", e);
                }
                // Only the creator's name is kept from the creator map.
                attachMap.put("creator", ((Map<String, String>) attachObj.get("creator")).get("name"));
                attachMap.put("visible", "1111");
                attachDataList.add(attachMap);
            }
            return attachDataList;
        }

        /**
         * 获取附件url
         * @param url  URL
         * @param name 附件名称
         * @return URL
         */
        private static String getAttachUrl(String url, String name) {
            // URLs without the download marker are returned unchanged. A download URL is decoded,
            // and the text after "path=/" is resolved to a real file path. The file is copied into
            // the temporary file cache for two hours (7200 seconds), and that cache's full URL is
            // returned. For "/download.do?path=/a/b.png" the path is "a/b.png".
            EduExpPCEditPlugin.LOGGER.info("PereduexpinfoEditPlugin#getAttachUrl url: {}", url);
            if (url.contains(ATTACH_FILE_POSITION)) {
                try {
                    url = URLDecoder.decode(url, "utf-8");
                    String path = url.split(ATTACH_FILE_PATH_REG)[1];
                    EduExpPCEditPlugin.LOGGER.info("EduExpPCEditPlugin#getAttachUrl path: {}", path);
                    String attach = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(path);
                    EduExpPCEditPlugin.LOGGER.info("EduExpPCEditPlugin#getAttachUrl attach: {}", attach);
                    // Both streams are closed by try-with-resources whether or not the cache save
                    // succeeds.
                    try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(attach);
                         BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)) {
                        String saveUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(name,
                                bufferedInputStream, 60 * 60 * 2);
                        EduExpPCEditPlugin.LOGGER.info("EduExpPCEditPlugin#saveUrl saveUrl: {}", saveUrl);
                        return saveUrl;
                    }
                } catch (Exception exp) {
                    // Any failure, including a URL with nothing after the path marker, is rethrown
                    // as a KDException carrying the class name and the original message.
                    throw new KDException(exp, new ErrorCode(EduExpPCEditPlugin.class.getSimpleName(), exp.getMessage()));
                }
            }
            return url;
        }
    }

}
