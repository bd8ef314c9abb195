/*
 * Drives a mobile edit form for one education-experience record, its education certificates (one
 * per certificate type) and their attachments. Before the entity type is built, the single
 * certificate field group from the layout parameters is cloned once per configured type, each
 * field key gets a "-<typeId>" suffix, and attachment fields are moved into a separate panel; the
 * layout is then drawn with one titled panel per type. Page-cache entries, chiefly "showidslist"
 * (types currently shown), "indexAndCertIdMap" (type id to stored certificate id) and "fields"
 * (certificate field keys), connect binding, uploads, add/delete clicks and saving. On save the
 * experience record is written first, then each shown certificate is updated or added and linked
 * to it.
 */
package kd.hr.hspm.formplugin.web.mobile.schedule.draw.formview;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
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
import kd.sdk.hr.hspm.business.helper.CardDrawElyHelper;
import kd.sdk.hr.hspm.business.service.MultiViewTemplateService;
import kd.sdk.hr.hspm.common.dto.DrawFormFieldDto;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.sdk.hr.hspm.common.utils.CommonUtil;
import kd.sdk.hr.hspm.common.utils.HspmDateUtils;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;
import kd.sdk.hr.hspm.common.utils.PersonModelUtil;
import kd.sdk.hr.hspm.common.utils.PropertyHelper;
import kd.hr.hspm.formplugin.web.mobile.absbase.AbstractMobileFormDrawEdit;
import kd.hr.hspm.formplugin.web.schedule.service.FieldContainerViewService;
import kd.sdk.hr.hspm.formplugin.web.file.ermanfile.ext.service.edu.cert.EduCertExtHelper;

/**
 * Adds upload/remove handling for attachment panels and an F7 filter for the graduate-school field
 * to the drawing and saving done by AbstractMobileFormDrawEdit.
 */
public class EduExpMobEditPlugin extends AbstractMobileFormDrawEdit implements UploadListener, BeforeF7SelectListener {
    private static Log logger = LogFactory.getLog(EduExpMobEditPlugin.class);
    /**
     * Page-cache key for a JSON map from certificate type id to its 1-based group position,
     * written by drawFlex; after a JSON round trip its keys come back as strings, which
     * setCertValueFromDb relies on.
     */
    private static final String CERTTYPEIDANDINDEXMAP = "certtypeidAndIndexMap";
    /**
     * Page-cache key for the reverse map of CERTTYPEIDANDINDEXMAP: group position to certificate
     * type id.
     */
    private static final String INDEXMAP = "indexMap";
    /**
     * Page-cache key for the certificate type ids in group order; group i (i >= 1) is matched to
     * element i - 1 when titles and panels are drawn.
     */
    private static final String IDSLIST = "idslist";
    /**
     * Page-cache key for the certificate type ids whose panels are visible; entries are strings,
     * and only these types are written on save.
     */
    private static final String SHOWIDSLIST = "showidslist";
    /**
     * Page-cache flag set when the certificate group holds nothing but attachment fields; it
     * suppresses showing per-type field panels.
     */
    private static final String ONLY_ATTACH = "onlyAttach";
    /**
     * Page-cache flag set when the certificate group holds no attachment field; it enables the
     * "add certificate" panel and the per-type delete icon.
     */
    private static final String ONLY_FIELDS = "onlyFields";

    /**
     * Renders group panels in read-only or editable form for getGroupAp.
     */
    private final FieldContainerViewService fieldContainerViewService = new FieldContainerViewService();

    /**
     * Service helper for the experience entity, shared by edit binding, the highest-degree
     * handling in switchUpdateData/switchAddData and queryEduByPersonId.
     */
    private HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_pereduexp");

    /**
     * Action id of the certificate-type picker; closedCallBack reacts only to this id.
     */
    private static final String CHOOSEEDUCERTTYPE_CLOSECALLBACK = "chooseEducerttypeCloseCallBack";
    /**
     * Base key of the certificate attachment control; per-type controls are named
     * "<key>-<typeId>". drawFlex replaces it with the real attachment field number when the
     * certificate group has one.
     */
    private String CERT_ATTACHMENT_KEY = "attachmentpanelap_std";
    /**
     * Custom-parameter key holding the JSON list of every certificate type id, set in preOpenForm
     * and read by getEduTypeList.
     */
    private static final String PEREDUEXPCERT_TYPE_LIST = "PEREDUEXPCERT_TYPE_LIST";

    /**
     * Captures the ids of all certificate types once per form open, so that later drawing and
     * picker checks use the same list; when no type exists the parameter is not set and
     * getEduTypeList yields an empty list.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        DynamicObject[] allTypes = PereduexpinfoRepository.getInstance().queryAllCerttypeNoFilter();
        if (allTypes == null || allTypes.length == 0) {
            return;
        }
        args.getFormShowParameter().setCustomParam(PEREDUEXPCERT_TYPE_LIST,
                SerializationUtils.toJsonString(Arrays.stream(allTypes).map(dy -> dy.getLong("id")).collect(Collectors.toList())));
    }

    /**
     * Sets the view status from "cus_status" and loads stored values; the multi-group path also
     * prepares highest-degree defaults, OCR tips, the cached certificate field list and which
     * certificate panels start visible.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        // Without certificate groups the form is a plain experience form: no separate attachment
        // panel and no certificate handling.
        if (isSingleGroup()) {
            this.getView().setVisible(Boolean.FALSE, "attachflex1");
            super.beforeBindData(eventObject);
            String status = (String) getView().getFormShowParameter().getCustomParam("cus_status");
            if ("cus_edit".equals(status)) {
                this.getView().setStatus(OperationStatus.EDIT);
            } else if ("cus_addnew".equals(status)) {
                this.getView().setStatus(OperationStatus.ADDNEW);
                // A new record has nothing to load, so binding stops before reading the database
                // or clearing the dirty flag.
                return;
            } else {
                this.getView().setStatus(OperationStatus.VIEW);
            }
            setValueFromDb(this.getView().getFormShowParameter(), "hrpi_pereduexp", null);
            //设置附件值
            setAttachment("hrpi_pereduexp", this.getAttachmentKey());
            // Values written while loading must not count as user changes, otherwise closing the
            // form would prompt about unsaved edits.
            this.getModel().setDataChanged(false);
            return;
        }
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        //对最高学历标识为空设置默认值
        setIsHighestDegree();
        // The OCR hint panel stays visible only when OCR is switched on and the OCR license check
        // passes, matching the condition used in upload.
        boolean isOpenOcr = HpfsParamUtil.isOpenOcr();
        if (!isOpenOcr || !HROcrValidateServiceHelper.checkOcrLicenseGroup()) {
            this.getView().setVisible(false, "tipsflex");
        }

        String status = (String) formShowParameter.getCustomParam("cus_status");
        if ("cus_edit".equals(status)) {
            this.getView().setStatus(OperationStatus.EDIT);
        } else {
            //添加状态修改
            if ("cus_addnew".equals(status)) {
                this.getView().setStatus(OperationStatus.ADDNEW);
            } else {
                this.getView().setStatus(OperationStatus.VIEW);
            }
        }
        // "newParams" holds the expanded groups written in getEntityType; group 1 is the first
        // certificate-type group.
        String tabInfo = getView().getPageCache().get("newParams");
        Map<String, Object> tabList = SerializationUtils.fromJsonString(tabInfo, Map.class);
        List<Map<String, Object>> groups = (List<Map<String, Object>>) tabList.get("groups");
        if (groups.size() > 1) {
            // The non-attachment fields of group 1, with keys like "number-1010", are cached as
            // "fields"; saving strips the suffix to get database field names and setCertFieldNull
            // uses them to clear another type's fields.
            List<Map<String, Object>> fields = (List<Map<String, Object>>) groups.get(1).get("fields");
            List<Map<String, Object>> noAttachFields = fields.stream().filter(field -> !FieldTypeEnum.geCodeByFieldType((String) field.get("type")).
                    getCodeSimpleName().equals(ATTACHMENT_PROP)).collect(Collectors.toList());
            this.getView().getPageCache().put("fields", SerializationUtils.toJsonString(noAttachFields));
        }
        super.beforeBindData(eventObject);
        Map<String, Integer> certtypeidAndIndexMap = SerializationUtils.fromJsonString(this.getPageCache().get(CERTTYPEIDANDINDEXMAP), Map.class);
        this.getView().getPageCache().put("newParams", SerializationUtils.toJsonString(tabList));
        // Every certificate-type panel starts hidden; the add-new branch or setCertValueFromDb
        // then shows the ones in use.
        initCertFieldsNotVisible();
        if (formShowParameter.getStatus().equals(OperationStatus.ADDNEW)) {
            //新增状态设置这个模块显示
            this.getView().setVisible(true, "flexpanelap11");
            this.getView().setVisible(false, "containerflex_0schoolrecord");
            // A new record starts with no visible certificate types; uploads or the picker add
            // them.
            this.getPageCache().put(SHOWIDSLIST, SerializationUtils.toJsonString(new ArrayList(16)));
        } else {
            //编辑状态，设置教育经历和对应证件附件信息
            String pkId = (String) formShowParameter.getCustomParam("pkid");
            // The record is loaded by "pkid" and passed on; ifEditBeforeBindData re-checks
            // separately that a current version still exists.
            DynamicObject dynamicObject = helper.queryOne(pkId);
            ifEditBeforeBindData(dynamicObject, formShowParameter);
        }
        this.setAttachment("hrpi_pereduexp", this.getAttachmentKey());
    }

    /**
     * True when the "params" layout has one group. After getEntityType that parameter holds the
     * expanded groups, so it stays at one group only when no certificate groups were added.
     */
    private boolean isSingleGroup() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String tabInfo = (String) formShowParameter.getCustomParam("params");
        Map<String, Object> tabList = SerializationUtils.fromJsonString(tabInfo, Map.class);
        List<Map<String, Object>> groups = (List<Map<String, Object>>) tabList.get("groups");
        return groups.size() == 1;
    }

    /**
     * Hides the add-new panel, shows the base experience containers, and for a person with no
     * current valid (datastatus "1") experience record defaults the highest-degree flag to "1",
     * since the first record is the highest by default.
     */
    private void setIsHighestDegree() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        HRBaseServiceHelper eduHelper = new HRBaseServiceHelper("hrpi_pereduexp");
        Object person = formShowParameter.getCustomParam("person");
        DynamicObject[] exps = eduHelper.loadDynamicObjectArray(
                new QFilter[]{new QFilter("person", "=", person), new QFilter("iscurrentversion", "=", "1"), new QFilter("datastatus", "=", "1")});
        getView().setVisible(false, "flexpanelap11");
        getView().setVisible(true, "containerflex_0", "entryentity", "label0", "tiplabel");
        //新增时，若无历史数据，标识为默认1
        if (exps.length == 0) {
            setValue("ishighestdegree", "1");
        }
    }

    /**
     * Sets a model value only when the field exists in the drawn entity type, because the layout
     * is configurable and a missing field would fail.
     */
    private void setValue(String field, Object value) {
        boolean isContain = getModel().getDataEntityType().getAllFields().containsKey(field);
        if (isContain) {
            getModel().setValue(field, value);
        }
    }

    /**
     * Re-queries the record with iscurrentversion = 1; when it exists, loads experience values,
     * decides school-record visibility and loads the certificate values, otherwise tells the user
     * the data may have been deleted.
     */
    private void ifEditBeforeBindData(DynamicObject data, FormShowParameter formShowParameter) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_pereduexp");
        //判断数据是否被删除
        QFilter qFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter idFilter = new QFilter("id", "=", Long.parseLong((String) formShowParameter.getCustomParam("pkid")));
        DynamicObject expDy = helper.queryOne("collegecountry", new QFilter[]{qFilter, idFilter});
        if (expDy != null) {
            //设置不可少得两个模块可见
            getView().setVisible(true, "containerflex_0", "entryentity", "label0", "tiplabel");
            setValueFromDb(formShowParameter, "hrpi_pereduexp", null);
            DynamicObject graduateSchool = data.getDynamicObject("graduateschool");
            // 这里查询赋值完后就查询教育经历对应证件信息
            if (graduateSchool != null && 1386848073895945216L == graduateSchool.getLong("id")) {
                getView().setVisible(true, "containerflex_0schoolrecord");
            } else {
                getView().setVisible(false, "containerflex_0schoolrecord");
            }
            setCertValueFromDb(formShowParameter, "hrpi_pereduexpcert");
        } else {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("数据可能已被删除,请联系管理员。", "EducationExpEditPlugin_10", "hr-hspm-formplugin"));
        }
    }

    /**
     * On the first entity-type build (no "isSecond" parameter) splits the certificate group into
     * one group per type and rewrites the layout parameters that drawing, binding and saving read
     * later.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs eventArgs) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object isSecond = formShowParameter.getCustomParam("isSecond");
        if (isSecond == null) {
            String tabInfo = (String) formShowParameter.getCustomParam("params");
            Map<String, Object> tabList = SerializationUtils.fromJsonString(tabInfo, Map.class);
            List<Map<String, Object>> groups = (List<Map<String, Object>>) tabList.get("groups");
            // 过滤是否存在审批字段
            boolean existAuditField = isExistAuditField(groups);
            this.getPageCache().put("existAuditField", String.valueOf(existAuditField));
            Map<String, Object> newTabList = this.drawFlex(groups);

            // An empty result means there was only one group, so the original layout is stored
            // unchanged under all three keys.
            if (newTabList.size() == 0) {
                formShowParameter.setCustomParam("params", tabInfo);
                formShowParameter.setCustomParam("expParams", tabInfo);
                this.getView().getPageCache().put("newParams", tabInfo);
                super.getEntityType(eventArgs);
                return;
            }
            tabList.put("groups", newTabList.get("groups"));
            // "params" receives the map holding only "groups", while "expParams" and "newParams"
            // keep the original keys (such as group name and target key) with the expanded groups.
            formShowParameter.setCustomParam("params", SerializationUtils.toJsonString(newTabList));

            formShowParameter.setCustomParam("expParams", SerializationUtils.toJsonString(tabList));
            this.getView().getPageCache().put("newParams", SerializationUtils.toJsonString(tabList));
        }
        super.getEntityType(eventArgs);
    }

    /**
     * Builds the root "container" panel: sets the form caption from the group name, hides both tip
     * labels (drawMainFlex may show "tipslabelap" again), adds every group panel and shows the
     * abandon button and the not-passed panel only when isExistNotPassBill reports such bills.
     */
    @Override
    protected FlexPanelAp drawFlex(EventObject e, Map<String, Object> tabList, String number) {
        // In single-group mode the parent also draws into "container"; the steps below still run
        // and their panel is the one returned.
        if (this.isSingleGroup()) {
            super.drawFlex(e, tabList, "container");
        }
        // 设置页面标题为内容模块名称
        this.getView().getFormShowParameter().setCaption((String) tabList.get("groupname"));

        // 内容分组信息
        List<Map<String, Object>> groups = (List<Map<String, Object>>) tabList.get("groups");
        String groupNumber = (String) tabList.get("targetkey");

        //动态容器(移动布局容器标签)
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey("container");
        flexPanelAp.setId("container");
        flexPanelAp.setName(new LocaleString("content"));
        flexPanelAp.setDirection("column");
        flexPanelAp.setJustifyContent("stretch");
        flexPanelAp.setAlignItems("stretch");
        flexPanelAp.setGrow(0);
        flexPanelAp.setShrink(0);
        flexPanelAp.setWidth(new LocaleString("100%"));
        flexPanelAp.setOverflow("hidden");
        this.getView().setVisible(Boolean.FALSE, new String[]{"tipslabelap"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"tipslabelapview"});
        ArrayList<Object> idsList = getIdsList();

        // 组装所有内容面板
        drawMainFlex(groups, flexPanelAp, groupNumber, idsList);
        // 存在审批不通过的单据时才显示废弃按钮和不通过面板
        if (!isExistNotPassBill(tabList)) {
            this.getView().setVisible(Boolean.FALSE, "btn_abandon");
        }
        if (!isExistNotPassBill(tabList, true)) {
            this.getView().setVisible(Boolean.FALSE, "notpasspanel");
        } else {
            this.getView().setVisible(Boolean.TRUE, "notpasspanel");
        }
        return flexPanelAp;
    }


    /**
     * 设置标题样式
     *
     * @param labelAp
     */
    protected void afterCreateFormTitleFlex(LabelAp labelAp) {
        labelAp.setBackColor("#f5f5f5");
        Style style = new Style();
        labelAp.setStyle(style);
        labelAp.setFontSize(16);
        labelAp.setFontWeight("bold");
        Padding padding = new Padding();
        style.setPadding(padding);
        padding.setLeft("14px");
        Margin margin = new Margin();
        style.setMargin(margin);
        labelAp.setHeight(new LocaleString("40px"));
        labelAp.setLineHeight("40px");
        labelAp.setBackColor("#ffffff");
        Border border = new Border();
        border.setBottom("0.5px_solid_#e5e5e5");
        style.setBorder(border);
    }

    /**
     * Reacts only to the first entry of the change set; a cleared graduate school hides the
     * school-record field, other non-null changes trigger linked updates before the parent handler
     * runs.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        ChangeData changeData = args.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        if (newValue != null) {
            switch (name) {
                //联动改变是否学籍有效数据
                case "graduateschool":
                    // Passing true clears the school record, since a value entered for the
                    // previous school no longer applies.
                    ifSchoolChanged(true);
                    break;
                case "admissiondate":
                case "gradutiondate":
                    // 验证起始日期早于终止日期
                    checkDate();
                    break;
                case "ishighestdegree":
                    // Only a tip is shown here; demoting the person's other highest-degree record
                    // happens on save.
                    String isHighestDegree = String.valueOf(newValue);
                    if (HRStringUtils.equals(isHighestDegree, "1")) {
                        this.getView().showTipNotification(ResManager.loadKDString("该学历将成为最高学历。", "EducationExpEditPlugin_8", "hr-hspm-formplugin"));
                    }
                // The highest-degree case falls through to this empty default, which does nothing.
                default:
            }
        } else {
            if (HRStringUtils.equals(name, "graduateschool")) {
                getView().setVisible(false, "schoolrecord");
            }
        }
        super.propertyChanged(args);

    }

    /**
     * Returns false and shows an error only when both dates are present and admission is later
     * than graduation; a date field missing from the layout or an empty date passes. Example:
     * admission 2020-09-01 and graduation 2016-07-01 give compareTo > 0, so false; equal dates
     * pass.
     */
    private boolean checkDate() {
        boolean isFieldExist = isFieldExist("admissiondate");
        if (!isFieldExist) {
            return true;
        }
        DynamicObject data = this.getModel().getDataEntity();
        Date admissionDate = data.getDate("admissiondate");
        if (admissionDate != null) {
            isFieldExist = isFieldExist("gradutiondate");
            if (!isFieldExist) {
                return true;
            }
            Date graduateDate = data.getDate("gradutiondate");
            if (graduateDate != null && admissionDate.compareTo(graduateDate) > 0) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("入学日期应早于毕业日期。", "EducationExpEditPlugin_7", "hr-hspm-formplugin"));
                return false;
            }
        }
        return true;
    }

    //联动改变是否学籍有效数据
    private void ifSchoolChanged(boolean clearSchoolRecord) {
        DynamicObject data = this.getModel().getDataEntity();
        DynamicObject graduateSchool = data.getDynamicObject("graduateschool");
        boolean isContainsRecord = getModel().getDataEntityType().getAllFields().containsKey("schoolrecord");
        //页面存在学籍字段时处理
        if (isContainsRecord) {
            if (graduateSchool != null) {
                if (1386848073895945216L == graduateSchool.getLong("id")) {
                    getView().setVisible(true, "containerflex_0schoolrecord");
                    getView().setEnable(true, "schoolrecord");
                    if (clearSchoolRecord) {
                        getModel().setValue("schoolrecord", "");
                    }
                } else {
                    getView().setVisible(false, "containerflex_0schoolrecord");
                }
            }
        }
    }

    /**
     * Both branches hand the removal to defaultRemoveAttachment.
     */
    @Override
    public void remove(UploadEvent evt) {
        if (this.isSingleGroup()) {
            this.defaultRemoveAttachment(evt);
            return;
        }
        defaultRemoveAttachment(evt);
    }

    /**
     * Experience attachments use the default upload; a certificate panel upload also runs OCR for
     * supported types, marks the type as shown, sets its type field and reveals its fields before
     * the default upload stores the file.
     */
    @Override
    public void upload(UploadEvent evt) {
        String callbackKey = evt.getCallbackKey();
        if (this.isSingleGroup() || callbackKey.equals(this.getAttachmentKey())) {
            this.defaultUploadAttachment(evt);
            return;
        }
        // Certificate panel keys end in "-<typeId>", e.g. a key ending "-1010" yields suffix
        // "1010".
        String suffix = callbackKey.split("-")[1];
        Object url = ((HashMap<?, ?>) evt.getUrls()[0]).get("url");
        String urlStr = String.valueOf(url);
        //是否开启OCR识别
        boolean isOpenOcr = HpfsParamUtil.isOpenOcr();
        if (isOpenOcr && HROcrValidateServiceHelper.checkOcrLicenseGroup()) {
            String templateNumber = "";
            // Only types 1010 and 1020 get an OCR template; any other type passes an empty
            // template, which setOCRValue ignores.
            switch (suffix) {
                //根据证件类型赋值
                case "1010":
                    templateNumber = "1010_S";
                    break;
                case "1020":
                    templateNumber = "1020_S";
                    break;
                default:
            }
            setOCRValue(templateNumber, urlStr);
        }
        ArrayList<Object> showIdsList = getShowIdsList();
        // Repeated uploads to the same type keep one entry in the list.
        if (!showIdsList.contains(suffix)) {
            showIdsList.add(suffix);
        }
        getPageCache().put("showidslist", SerializationUtils.toJsonString(showIdsList));
        String onlyAttach = this.getView().getPageCache().get("onlyAttach");
        // In attachment-only mode the type's field container stays hidden, because only the
        // separate attachment panel is shown.
        if (HRStringUtils.isEmpty(onlyAttach)) {
            this.getView().setVisible(Boolean.TRUE, "containerflex_" + suffix, "label" + suffix);
        }
        //设置教育证件类型字段值
        setValue("certtype-" + suffix, suffix);
        //设置布局可见
        setCertFieldsVisible(suffix, true, Boolean.TRUE);
        this.defaultUploadAttachment(evt);
    }

    /**
     * Returns a fresh empty map when the cache key is missing or empty instead of failing on null
     * JSON.
     */
    private Map<String, Object> getMapFromCache(String key) {
        String str = getPageCache().get(key);
        return HRStringUtils.isNotEmpty(str) ? SerializationUtils.fromJsonString(str, Map.class) : new HashMap(16);
    }

    /**
     * For an existing record re-applies school-record visibility without clearing its value, then
     * resets the dirty flag so this visibility pass does not count as an edit.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String status = (String) this.getView().getFormShowParameter().getCustomParam("cus_status");
        if ("cus_addnew".equals(status)) {
            return;
        }
        // 根据毕业学校控制学籍字段显示
        this.ifSchoolChanged(false);
        this.getModel().setDataChanged(false);
    }

    /**
     * 证件布局可见
     *
     * @param suffix
     * @param onlyIcon
     * @param isShow
     */
    private void setCertFieldsVisible(String suffix, boolean onlyIcon, Boolean isShow) {
        String onlyAttach = this.getView().getPageCache().get("onlyAttach");
        if (!HRStringUtils.isEmpty(onlyAttach)) {
            return;
        }
        if (onlyIcon) {
            this.getView().setVisible(isShow,
                    "containerflex_" + suffix, "label" + suffix, "vectordelete_" + suffix, "linepanel" + suffix, "certlinepanel_" + suffix,
                    "containerflex_" + suffix + "description-" + suffix
            );
            switch (suffix) {
                // Types 1010 and 1020 show number, authentication flag and authentication number;
                // 1030 shows only the authentication number; every other type shows the number.
                case "1010":
                case "1020":
                    this.getView().setVisible(isShow, "containerflex_" + suffix + "number-" + suffix, "containerflex_" + suffix + "isauthenticated-" + suffix,
                            "containerflex_" + suffix + "authcertnumber-" + suffix
                    );
                    break;
                case "1030":
                    this.getView().setVisible(isShow, "containerflex_" + suffix + "authcertnumber-" + suffix);
                    break;
                case "1040":
                case "1050":
                    this.getView().setVisible(isShow, "containerflex_" + suffix + "number-" + suffix);
                    break;
                default:
                    this.getView().setVisible(isShow, "containerflex_" + suffix + "number-" + suffix);
            }
        }
    }

    /**
     * 证件布局不可见
     */
    private void initCertFieldsNotVisible() {
        List<Long> eduTypeList = getEduTypeList();
        for (Long pkValue : eduTypeList) {
            this.getView().setVisible(false,
                    "containerflex_" + pkValue,
                    "container_attachlist-" + pkValue,
                    "label" + pkValue,
                    "containerflex_" + pkValue + "certtype-" + pkValue,
                    "containerflex_" + pkValue + "businessstatus-" + pkValue,
                    "containerflex_" + pkValue + "pregettime-" + pkValue,
                    "containerflex_" + pkValue + "number-" + pkValue,
                    "containerflex_" + pkValue + "isauthenticated-" + pkValue,
                    "vector" + pkValue,
                    "vectordelete_" + pkValue,
                    "containerflex_" + pkValue + "description-" + pkValue,
                    "containerflex_" + pkValue + "authcertnumber-" + pkValue,
                    "linepanel" + pkValue,
                    "certlinepanel_" + pkValue
            );
        }
    }

    /**
     * 根据多视图或者ERP配置的数量重新组装证件分组
     *
     * @param groups
     */
    private Map<String, Object> drawFlex(List<Map<String, Object>> groups) {
        if (groups.size() < 2) {
            return new HashMap<>();
        }

        //获取证件表信息(List<Map<String, Object>>)
        int certIndex = 1;
        ArrayList<Map<String, Object>> group = (ArrayList<Map<String, Object>>) groups.get(0).get("fields");
        if (!group.get(0).get("pnumber").toString().equals("hrpi_pereduexp")) {
            certIndex = 0;
        }
        Map<String, Object> certGroup = groups.get(certIndex);
        groups.remove(certIndex);

        //查询所教育经历证件类型(返回DynamicObject类型)
        DynamicObject[] allTypes = PereduexpinfoRepository.getInstance().queryAllCertTypeByKeys(getEduTypeList());

        //创建证件类型id和映射关系Map
        //证件Id和值映射
        TreeMap<Long, Integer> certtypeidAndIndexMap = new TreeMap<>();
        //值和证件Id映射
        TreeMap<Integer, Long> indexMap = new TreeMap<>();
        LinkedList<Object> idsList = new LinkedList<>();
        //拼接教育经验和教育证件(目的:把证件中的子项以每个证件类型为单位拆分开)
        for (int i = 1; i <= allTypes.length; i++) {
            //idsList记录证件id值
            idsList.add(allTypes[i - 1].getLong("id"));
            // The JSON round trip deep-copies the certificate group so each type gets independent
            // field maps to rename.
            Map<String, Object> certGroup1 = SerializationUtils.fromJsonString(SerializationUtils.
                    toJsonString(certGroup), Map.class);
            DynamicObject type = allTypes[i - 1];
            certGroup1.put("gname", type.getString("name"));
            groups.add(certGroup1);
            // Positions are 1-based because position 0 stays with the experience group.
            certtypeidAndIndexMap.put(type.getLong("id"), i);
            indexMap.put(i, type.getLong("id"));
        }
        getPageCache().put(IDSLIST, SerializationUtils.toJsonString(idsList));
        getPageCache().put(CERTTYPEIDANDINDEXMAP, SerializationUtils.toJsonString(certtypeidAndIndexMap));
        getPageCache().put(INDEXMAP, SerializationUtils.toJsonString(indexMap));
        certGroup.put("gname", allTypes[0].getString("name"));
        //为certgruop所有的属性拼接证件字段的value(fields)
        groups = SerializationUtils.fromJsonStringToList(SerializationUtils.toJsonString(groups), Map.class);
        // Group i matches allTypes[i - 1]; the experience group left at index 0 is skipped.
        for (int i = 1; i < groups.size(); i++) {
            Map<String, Object> certMapsI = groups.get(i);
            Object pkValue = allTypes[i - 1].getLong("id");
            String name = allTypes[i - 1].getString("name");
            List<Map<String, Object>> fieldsList = (List<Map<String, Object>>) certMapsI.get("fields");
            for (Map<String, Object> field : fieldsList) {
                String fieldStr = String.valueOf(field.get("number"));
                String classSimpleName = FieldTypeEnum.geCodeByFieldType((String) field.get("type")).getCodeSimpleName();
                if (fieldStr.equals("number")) {
                    setFieldShowName(String.valueOf(pkValue), field);
                }
                // Field keys become "<field>-<typeId>", e.g. "number" becomes "number-1010", so
                // every type's fields are distinct model properties.
                field.put("number", fieldStr + "-" + pkValue);
                if (HRStringUtils.equals(classSimpleName, ATTACHMENT_PROP)) {
                    field.put("displayname", name);
                    // The attachment field's base key replaces the default so per-type attachment
                    // controls are named "<key>-<typeId>".
                    CERT_ATTACHMENT_KEY = fieldStr;
                    getPageCache().put("certAttachmentKey", fieldStr);
                }
            }
            certMapsI.put("fields", fieldsList);
        }
        ArrayList<Map<String, Object>> fields = (ArrayList<Map<String, Object>>) certGroup.get("fields");
        List<Map<String, Object>> noAttachFields = fields.stream().filter(field -> !FieldTypeEnum.geCodeByFieldType((String) field.get("type")).
                getCodeSimpleName().equals(ATTACHMENT_PROP)).collect(Collectors.toList());
        // When the certificate group holds attachment fields they are moved to a separately drawn
        // panel: a copy keeps only the attachment fields of certificate groups, and the main
        // groups lose theirs.
        if (fields.size() > noAttachFields.size()) {
            List<Map<String, Object>> groups1 = SerializationUtils.fromJsonStringToList(SerializationUtils.toJsonString(groups), Map.class);
            List<Map<String, Object>> certGroups = groups1.stream().filter(group1 -> {
                ArrayList<Map<String, Object>> fields1 = (ArrayList<Map<String, Object>>) group1.get("fields");
                // A group counts as a certificate group when its first field belongs to the
                // certificate entity.
                return fields1.get(0).get("pnumber").equals("hrpi_pereduexpcert");
            }).collect(Collectors.toList());
            certGroups.stream().forEach(certGroup1 -> {
                ArrayList<Map<String, Object>> fields1 = (ArrayList<Map<String, Object>>) certGroup1.get("fields");
                for (int i = 0; i < fields1.size(); i++) {
                    Map<String, Object> map = fields1.get(i);
                    String classSimpleName = FieldTypeEnum.geCodeByFieldType((String) map.get("type")).getCodeSimpleName();
                    if (!classSimpleName.equals(ATTACHMENT_PROP)) {
                        fields1.remove(i);
                        // Stepping back after a removal keeps the next field from being skipped.
                        i--;
                    }
                }
            });
            Map<String, Object> tabList = new HashMap<>();
            tabList.put("groups", certGroups);
            getPageCache().put("attachParams", SerializationUtils.toJsonString(tabList));
            // The attachment-only groups are drawn and inserted into the form's "attachflex"
            // container, separate from the main content.
            FlexPanelAp flexPanelAp = drawFlex1(certGroups);
            MultiViewTemplateService.getInstance().setApToView(flexPanelAp, "attachflex", this.getView());
            groups.stream().forEach(group1 -> {
                ArrayList<Map<String, Object>> fields1 = (ArrayList<Map<String, Object>>) group1.get("fields");
                for (int i = 0; i < fields1.size(); i++) {
                    Map<String, Object> map = fields1.get(i);
                    String classSimpleName = FieldTypeEnum.geCodeByFieldType((String) map.get("type")).getCodeSimpleName();
                    if (classSimpleName.equals(ATTACHMENT_PROP)) {
                        fields1.remove(i);
                        i--;
                    }
                }
            });
        } else {
            // Without certificate attachments the attachment container is hidden and the add panel
            // and delete icons are enabled via ONLY_FIELDS.
            this.getView().setVisible(Boolean.FALSE, "attachflex1");
            getView().getPageCache().put(ONLY_FIELDS, "true");
        }
        certGroup.put("fields", noAttachFields);
        if (noAttachFields == null || noAttachFields.size() == 0) {
            // A certificate group with no ordinary fields means attachment-only mode, which keeps
            // setCertFieldsVisible and upload from revealing field containers.
            this.getView().getPageCache().put(ONLY_ATTACH, "true");
        }
        Map<String, Object> tabList = new HashMap<>();
        tabList.put("groups", groups);
        return tabList;
    }

    /**
     * 判断是否隐藏字段带有OrigPageId即为证件对应字段
     *
     * @param dto
     * @return
     */
    protected boolean isFieldHidden(DrawFormFieldDto dto) {
        String field = dto.getField();
        //判断证件字段（带有OrignPageId为特殊值）根据名称remove
        if (dto.getOrigPageId().equals("hrpi_pereduexpcert")) {
            List<Object> showIdsList = getShowIdsList();
            if (field.contains("-")) {
                String[] split = field.split("-");
                if (!showIdsList.contains(split[1])) {
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * Returns the type ids cached by drawFlex, or an empty list when nothing was cached.
     */
    private ArrayList<Object> getIdsList() {
        String idsListStr = getPageCache().get(IDSLIST);
        if (HRStringUtils.isNotEmpty(idsListStr)) {
            return (ArrayList<Object>) SerializationUtils.fromJsonString(idsListStr, List.class);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Gathers the field DTOs of all groups to decide whether to show the approval tip, then adds,
     * per group, a title and a panel keyed by 0 for the experience group and by the type id for
     * certificate groups.
     */
    protected void drawMainFlex(List<Map<String, Object>> groups, FlexPanelAp flexPanelAp, String groupNumber, ArrayList<Object> idsList) {
        // 存在审批字段时显示提醒
        List<DrawFormFieldDto> list = new ArrayList<>();
        Map<Long, List<DrawFormFieldDto>> certIdVsDtoListMap = Maps.newLinkedHashMapWithExpectedSize(16);
        groups.forEach(group -> {
            Object fields = group.get("fields");
            if (Objects.nonNull(fields)) {
                // The first field's entity decides whether a group holds experience fields or
                // certificate fields.
                Map<String, Object> fieldMap = ((List<Map<String, Object>>) fields).get(0);
                Object pNumberObject = fieldMap.get("pnumber");
                if (Objects.nonNull(pNumberObject)) {
                    if (HRStringUtils.equals((String) pNumberObject, "hrpi_pereduexp")) {
                        list.addAll(formatFlexFields(group));
                    } else if (HRStringUtils.equals((String) pNumberObject, "hrpi_pereduexpcert")) {
                        List<DrawFormFieldDto> certDrawList = formatFlexFields(group);
                        // Certificate DTO lists are keyed by the type id parsed from the field
                        // suffix.
                        Long certId = getCertId(certDrawList);
                        certIdVsDtoListMap.put(certId, certDrawList);
                    }
                }
            }
        });
        // The certificate DTO lists are passed through EduCertExtHelper.getEduCertDto, and its
        // returned lists are the ones checked for approval fields.
        Map<Long, List<DrawFormFieldDto>> resultCertIdVsDtoListMap = EduCertExtHelper.getEduCertDto("3", certIdVsDtoListMap);
        Set<Map.Entry<Long, List<DrawFormFieldDto>>> entries = resultCertIdVsDtoListMap.entrySet();
        for (Map.Entry<Long, List<DrawFormFieldDto>> entry : entries) {
            list.addAll(entry.getValue());
        }
        boolean match = list.stream().anyMatch(DrawFormFieldDto::isIsAudit);
        if (match) {
            this.getView().setVisible(Boolean.TRUE, "tipslabelap");
        }

        // 取到当前实体数据
        DynamicObject[] currentEntry = CommonUtil.getCurrentEntry(this.getView());
        for (int i = 0; i < groups.size(); i++) {
            //新增证件按钮
            if (i == 1) {
                // The "add certificate" panel goes right before the first certificate group;
                // addCertAddPanel itself decides whether to draw it.
                this.addCertAddPanel(flexPanelAp);
            }

            // 组装内容标签
            this.drawFormTitleFlex(i, groups, flexPanelAp, false);

            List<DrawFormFieldDto> drawList = formatFlexFields(groups.get(i));

            // Groups left without fields, such as after attachment fields were removed, get no
            // panel.
            if (drawList == null || drawList.size() == 0) {
                continue;
            }

            // 获取当前内容面板的数据id
            Long boid = getDataId(drawList.get(0).getOrigPageId(), drawList);

            if (i == 0) {
                // The experience group uses index 0, giving container key "containerFlex_0".
                flexPanelAp.getItems().add(getGroupAp(drawList, (String) groups.get(i).get("gname"), groupNumber, 0, boid, currentEntry));
                continue;
            }
            // Certificate groups use their type id as index, e.g. "containerFlex_1010", which
            // matches the keys used when showing and hiding types.
            flexPanelAp.getItems().add(getGroupAp(drawList, (String) groups.get(i).get("gname"), groupNumber,
                    Long.parseLong(idsList.get(i - 1) + ""), boid, currentEntry));
        }
    }

    /**
     * Reads the type id after the last "-" of the first field key, e.g. "number-1010" gives 1010;
     * an empty list gives 0.
     */
    private Long getCertId(List<DrawFormFieldDto> drawList) {
        if (!CollectionUtils.isEmpty(drawList)) {
            String fieldKey = drawList.get(0).getField();
            int lineIndex = fieldKey.lastIndexOf("-");
            String idStr = fieldKey.substring(lineIndex + 1);
            if (!HRStringUtils.isEmpty(idStr)) {
                return Long.valueOf(idStr);
            }
        }
        return 0L;
    }

    /**
     * 新增证件按钮面板
     *
     * @param flexPanelAp
     */
    private void addCertAddPanel(FlexPanelAp flexPanelAp) {
        String onlyFields = getView().getPageCache().get(ONLY_FIELDS);
        if (HRStringUtils.isEmpty(onlyFields)) {
            return;
        }
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setId("flexpanelap2");
        panelAp.setKey("flexpanelap2");
        panelAp.setHeight(new LocaleString("40.5px"));
        panelAp.setDirection("row");
        panelAp.setJustifyContent("space-between");
        panelAp.setBackColor("#ffffff");

        Padding padding = new Padding();
        Style style = new Style();
        style.setPadding(padding);

        Border border = new Border();
        border.setBottom("#E5E5E5 solid 1px");
        style.setBorder(border);

        panelAp.setStyle(style);
        padding.setLeft("14px");
        padding.setRight("14px");

        FlexPanelAp rightAp = new FlexPanelAp();
        rightAp.setId("rightAp");
        rightAp.setKey("rightAp");
        rightAp.setDirection("row");
        rightAp.setJustifyContent("flex-end");
        rightAp.setShrink(1);
        rightAp.setGrow(1);
        rightAp.setAlignSelf("center");

        LabelAp labelAp = new LabelAp();
        labelAp.setName(new LocaleString(ResManager.loadKDString("教育证件", "InfoApprovalPlugin_4", "hr-hspm-formplugin")));
        labelAp.setKey("labelap");
        labelAp.setFontSize(16);
        labelAp.setFontWeight("bold");
        labelAp.setAlignSelf("center");

        VectorAp vectorAp = new VectorAp();
        vectorAp.setClickable(true);
        vectorAp.setKey("addcert");
        vectorAp.setWidth(new LocaleString("20px"));
        vectorAp.setHeight(new LocaleString("20px"));
        vectorAp.setFontSize(16);
        vectorAp.setGrow(0);
        vectorAp.setfontClass("kdfont kdfont-tianjia5");
        vectorAp.setForeColor("themeColor");
        // The icon is visible in init, new, edit, submit and audit states.
        vectorAp.setVisible("init,new,edit,submit,audit");
        vectorAp.setAlignSelf("center");

        LabelAp addAp = new LabelAp();
        addAp.setName(new LocaleString(ResManager.loadKDString("新增", "CardDrawElyHelper_0", "hr-hspm-business")));
        addAp.setKey("addap");
        addAp.setFontSize(12);
        addAp.setVisible("init,new,edit,submit,audit");
        addAp.setAlignSelf("center");
        rightAp.getItems().add(vectorAp);
        rightAp.getItems().add(addAp);

        panelAp.getItems().add(labelAp);
        panelAp.getItems().add(rightAp);
        flexPanelAp.getItems().add(panelAp);
    }

    /**
     * Returns the shown type ids from the cache, or an empty list when none were cached.
     */
    private ArrayList<Object> getShowIdsList() {
        String idsListStr = getPageCache().get(SHOWIDSLIST);
        if (HRStringUtils.isNotEmpty(idsListStr)) {
            return (ArrayList<Object>) SerializationUtils.fromJsonString(idsListStr, List.class);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * View status uses the read-only renderer; edit and add-new use the editable one, and
     * certificate groups that are not purely certificate attachments are wrapped with a delete
     * icon. Add-new passes data id 0 because no record exists yet.
     */
    @Override
    protected FlexPanelAp getGroupAp(List<DrawFormFieldDto> drawList, String name, String number, long index, Long dataid, DynamicObject[] dyArray) {
        // True when every field is a certificate attachment, e.g. a group from the separate
        // attachment panel; such groups get no wrapper.
        boolean allMatch = drawList.stream().allMatch(drawFormFieldDto ->
                drawFormFieldDto.getClassSimpleName().equals(AttachmentProp.class.getSimpleName())
                        && drawFormFieldDto.getOrigPageId().equals("hrpi_pereduexpcert"));
        String status = (String) this.getView().getFormShowParameter().getCustomParam("cus_status");
        //为view使用简单组件显示
        if ("cus_view".equals(status)) {
            return fieldContainerViewService.redrawAdconApMobile(dyArray, this.getView(),
                    drawList, ("containerFlex_" + index), name, "perroot", dataid, number);
        } else if ("cus_edit".equals(status)) {
            FlexPanelAp flexPanelAp = fieldContainerViewService.redrawAdconApMobileEdit(dyArray, this.getView(),
                    drawList, ("containerFlex_" + index), name, "perroot", dataid, number, status);
            if (index == 0 || allMatch) {
                return flexPanelAp;
            }
            return getCertFlexPanelAp(index, flexPanelAp);
        } else {
            //新增
            FlexPanelAp flexPanelAp = fieldContainerViewService.redrawAdconApMobileEdit(dyArray, this.getView(),
                    drawList, ("containerFlex_" + index), name, "perroot", 0L, number, status);
            if (index == 0 || allMatch) {
                return flexPanelAp;
            }
            return getCertFlexPanelAp(index, flexPanelAp);
        }
    }

    /**
     * Wraps a type's panel in a row keyed "certlinepanel_<typeId>" with an optional red delete
     * icon "vectordelete_<typeId>"; e.g. type 1010 gives "certlinepanel_1010" and
     * "vectordelete_1010", the keys setCertFieldsVisible toggles and click handles.
     */
    private FlexPanelAp getCertFlexPanelAp(long index, FlexPanelAp flexPanelAp) {
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setDirection("row");
        panelAp.setBackColor("#FFFFFF");
        panelAp.setId("certlinepanel_" + index);
        panelAp.setKey("certlinepanel_" + index);
        VectorAp vectorAp = new VectorAp();
        vectorAp.setId("vectordelete_" + index);
        vectorAp.setKey("vectordelete_" + index);
        vectorAp.setClickable(true);
        vectorAp.setWidth(new LocaleString("20px"));
        vectorAp.setHeight(new LocaleString("20px"));
        vectorAp.setfontClass("kdfont kdfont-yidongduanshanchu");
        vectorAp.setForeColor("#fb2323");
        vectorAp.setVisible("init,new,edit,submit,audit");
        vectorAp.setAlignSelf("center");
        String onlyFields = getView().getPageCache().get(ONLY_FIELDS);
        // The delete icon is added only when ONLY_FIELDS is set, matching when the add panel
        // exists.
        if (HRStringUtils.isNotEmpty(onlyFields)) {
            panelAp.getItems().add(vectorAp);
        }
        panelAp.getItems().add(flexPanelAp);
        Style style = new Style();
        Margin margin = new Margin();
        style.setMargin(margin);
        margin.setBottom("13px");
        Border border = new Border();
        border.setBottom("#E5E5E5 solid 0.5px");
        style.setBorder(border);
        panelAp.setStyle(style);
        // The inner panel is narrowed to 90% so it fits beside the 20px delete icon in the row.
        flexPanelAp.setWidth(new LocaleString("90%"));
        flexPanelAp.getStyle().getMargin().setBottom("0px");
        return panelAp;
    }

    /**
     * Builds the separate "attachflex" container for the attachment-only groups using the parent's
     * three-argument drawMainFlex rather than this class's override.
     */
    protected FlexPanelAp drawFlex1(List<Map<String, Object>> groups) {
        //动态容器(移动布局容器标签)
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey("attachflex");
        flexPanelAp.setId("attachflex");
        flexPanelAp.setName(new LocaleString("content"));
        flexPanelAp.setDirection("column");
        flexPanelAp.setJustifyContent("stretch");
        flexPanelAp.setAlignItems("stretch");
        flexPanelAp.setGrow(0);
        flexPanelAp.setShrink(0);
        flexPanelAp.setWidth(new LocaleString("100%"));
        flexPanelAp.setOverflow("hidden");
        this.getView().setVisible(Boolean.FALSE, new String[]{"tipslabelap"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"tipslabelapview"});

        drawMainFlex(groups, flexPanelAp, "hrpi_pereduexp");
        return flexPanelAp;
    }

    /**
     * Relabels the "number" field for a few types: 1010 becomes the graduation certificate number,
     * 1020 the degree certificate number, 1040 the online diploma verification code; other types
     * keep the configured label.
     */
    private void setFieldShowName(String pkValue, Map<String, Object> field) {
        switch (pkValue) {
            case "1010":
                field.put("displayname", ResManager.loadKDString("毕业证书编号", "EducationExpEditPlugin_3", "hr-hspm-formplugin"));
                break;
            case "1020":
                field.put("displayname", ResManager.loadKDString("学位证书编号", "EducationExpEditPlugin_4", "hr-hspm-formplugin"));
                break;
             case "1040":
                 field.put("displayname", ResManager.loadKDString("学信网学历在线验证码", "EducationExpEditPlugin_5", "hr-hspm-formplugin"));
                 break;
            default:
                break;
        }
    }

    /**
     * Delegates to the parent unchanged.
     */
    @Override
    protected Map<String, Object> diffDialogOrForm() {
        return super.diffDialogOrForm();
    }

    //OCR识别
    private void setOCRValue(String certType, String imgUrl) {
        String number = "";
        switch (certType) {
            case "1010_S":
                number = "OPM-Diploma";
                break;
            case "1020_S":
                number = "OPM-CertificateOfDegree";
                break;
            default:
                return;
        }
        IHspmOcrService hspmOcrService = ServiceFactory.getService(IHspmOcrService.class);
        AlgoResultData data = hspmOcrService.distinguishOcrImage(getView().getEntityId(), number, imgUrl);
        logger.info("MBOCRData1=={}", SerializationUtils.toJsonString(data));
        logger.info("imgUrl=={}", imgUrl);
        if (data == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("OCR识别失败，无法填充字段。", "PercreDrawPlugin_35", "hr-hspm-formplugin"));
            return;
        }
        if (data.getErrorCode() != 0) {
            this.getView().showErrorNotification(data.getDescription());
            return;
        }
        logger.info("expdata=={}", data.getData());
        HashMap<Object, Integer> certtypeidAndIndexMap = (HashMap<Object, Integer>) SerializationUtils
                .fromJsonString(this.getView().getPageCache().get(CERTTYPEIDANDINDEXMAP), Map.class);
        switch (certType) {
            case "1010_S":
                // The generic OCR payload is converted to the typed result through a JSON round
                // trip.
                EducationResult educationResult = SerializationUtils
                        .fromJsonString(SerializationUtils.toJsonString(data.getData()), EducationResult.class);
                logger.info("educationResult=={}", educationResult);
                setEducationOCRValue(educationResult, certtypeidAndIndexMap);
                break;
            case "1020_S":
                DegreeResult degreeResult = SerializationUtils
                        .fromJsonString(SerializationUtils.toJsonString(data.getData()), DegreeResult.class);
                logger.info("degreeResult=={}", degreeResult);
                setDegreeOCRValue(degreeResult, certtypeidAndIndexMap);
                break;
            default:
        }
    }

    /**
     * 判断是否存在字段
     *
     * @param field 字段标识
     * @return 是否存在状态
     */
    private boolean isContainsField(String field) {
        return getModel().getDataEntityType().getAllFields().containsKey(field);
    }

    //设置证书识别值
    private void setDegreeOCRValue(DegreeResult degreeResult, HashMap<Object, Integer> certtypeidAndIndexMap
    ) {
        // 学位证书编号
        this.setOCRTextValue("number-1020", degreeResult.getDegreeCertificationId());
        //所学专业
        this.setOCRTextValue("major", degreeResult.getDiscipline());
        // 毕业学校
        this.isAuditBaseData("graduateschool", degreeResult.getSchool(), "hbss_college");
        // 最高学历
        this.isAuditBaseData("education", degreeResult.getEducation(), "hbss_diploma");
        // 学位
        this.isAuditBaseData("degree", degreeResult.getDegree(), "hbss_degree");
    }

    //设置学历OCR识别值
    private void setEducationOCRValue(EducationResult educationResult, HashMap<Object, Integer> certtypeidAndIndexMap
    ) {
        // 毕业证书编号-基础字段
        this.setOCRTextValue("number-1010", educationResult.getDiplomaId());
        // 专业
        this.setOCRTextValue("major", educationResult.getDiscipline());
        // 毕业学校
        this.isAuditBaseData("graduateschool", educationResult.getSchool(), "hbss_college");
        // 所获学历
        this.isAuditBaseData("education", educationResult.getEducation(), "hbss_diploma");
        // 学制（教育经历信息页签）
        this.setOCRTextValue("schoolsystem", educationResult.getYears());
        // 入学日期
        setOCRDateValue("admissiondate", educationResult.getStartYear());
        // 毕业日期
        setOCRDateValue("gradutiondate", educationResult.getEndYear());
    }

    /**
     * 文本值
     */
    private void setOCRTextValue(String toField, String value) {
        if (isContainsField(toField)) {
            this.getModel().setValue(toField, value);
        }
    }

    /**
     * OCR日期值设置
     */
    private void setOCRDateValue(String toField, String value) {
        try {
            if (isContainsField(toField)) {
                Date newDate;
                String date = value.replace(ResManager.loadKDString("年", "EducationExpEditPlugin_1", "hr-hspm-formplugin"), "-")
                        .replace(ResManager.loadKDString("月", "EducationExpEditPlugin_2", "hr-hspm-formplugin"), "");
                // 处理日期格式 一位数月份转为两位数
                String[] s = date.split("-");
                String month = s[1];
                if (Integer.parseInt(month) <= 9) {
                    month = "0" + month;
                }
                String newDateStr = s[0] + "-" + month;
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
                newDate = null;
                try {
                    newDate = format.parse(newDateStr);
                } catch (ParseException eve) {
                    logger.error("setOCRDateValueException", eve);
                }
                // An unparseable date writes null, which clears the field.
                this.getModel().setValue(toField, newDate);
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException exp) {
            logger.error("SetOCRDateValue===", exp);
        }
    }

    /**
     * 设置单据体字段值
     *
     * @param toField 字段标识
     * @param name    字段名称
     * @param formId  字段基础资料
     */
    private void isAuditBaseData(String toField, String name, String formId) {
        if (isContainsField(toField)) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(formId);
            QFilter qFilter = new QFilter("name", "=", name).and("enable", "=", "1")
                    .and("status", "=", "C");
            DynamicObject dynamicObject = helper.loadDynamicObject(qFilter);
            if (dynamicObject != null) {
                this.getModel().setValue(toField, dynamicObject);
            }
        }
    }

    /**
     * 设置证件数据
     *
     * @param formShowParameter
     */
    protected void setCertValueFromDb(FormShowParameter formShowParameter, String entityId) {
        IPageCache pageCache = this.getView().getPageCache();
        List<DrawFormFieldDto> allFieldList = getAllFieldList(pageCache.get("newParams"));
        List<String> fieldList = allFieldList.stream().map(DrawFormFieldDto::getField).collect(Collectors.toList());
        Map<String, Object> certtypeidandindexmap = getMapFromCache(CERTTYPEIDANDINDEXMAP);
        Set<String> ids = certtypeidandindexmap.keySet();
        // JSON map keys come back as strings, so they are parsed to Long for the type filter.
        Set<Long> longs = ids.stream().map(id -> Long.parseLong(id)).collect(Collectors.toSet());
        HRBaseServiceHelper certHelper = new HRBaseServiceHelper("hrpi_pereduexpcert");
        String pkId = (String) formShowParameter.getCustomParam("pkid");
        //当前版本数据
        QFilter VersionFilter = new QFilter("iscurrentversion", "=", "1");
        //数据状态
        QFilter statusFilter = new QFilter("datastatus", "in", new String[]{"1", "-3"});
        // 任职数据
        QFilter initFilter = new QFilter("initstatus", "=", "2");
        DynamicObject[] certDyArr = certHelper.loadDynamicObjectArray("hrpi_pereduexpcert", new QFilter[]{
                new QFilter("certtype", "in", longs),
                new QFilter("pereduexp", "=", Long.parseLong(pkId)),
                VersionFilter,
                statusFilter,
                initFilter
        });
        DynamicObject[] certDys = getDynamicObjects(certDyArr);
        logger.info("certDys=={}=={}", certDys, certDys.length);
        HashMap<Long, Object> indexAndCertIdMap = new HashMap<>();
        // The type-to-certificate map is reset first, so ids from an earlier bind cannot drive
        // deletions when saving.
        pageCache.put("indexAndCertIdMap", SerializationUtils.toJsonString(indexAndCertIdMap));
        if (certDys.length == 0) {
            return;
        }
        ArrayList<Object> showIdsList = getShowIdsList();
        for (int i = 0; i < certDys.length; i++) {
            String suffix = certDys[i].getString("certtype.id");
            setCertFieldsVisible(suffix, true, Boolean.TRUE);
            ids.remove(suffix);
            if (!showIdsList.contains(suffix)) {
                showIdsList.add(suffix);
            }
        }
        // Each shown type's type field is set so saving writes the right type, skipping types
        // whose field is not in the layout.
        showIdsList.stream().forEach(id -> {
            if (this.getModel().getDataEntityType().getProperties().containsKey("certtype-" + id)) {
                this.getModel().setValue("certtype-" + id, id);
            }
        });
        this.getPageCache().put(SHOWIDSLIST, SerializationUtils.toJsonString(showIdsList));
        // Groups suffixed fields of shown types by type, e.g. "number-1010" and "major-1010" under
        // "1010".
        Map<String, List<DrawFormFieldDto>> fieldGroup = allFieldList.stream().filter(field -> field.getField().contains("-"))
                .filter(field -> showIdsList.contains(field.getField().split("-")[1]))
                .collect(Collectors.groupingBy(field -> field.getField().split("-")[1]));
        int index = 0;
        IPageCache oldDbData = getView().getPageCache();
        Map<String, Object> oldObj = new HashMap<String, Object>(16);
        for (DynamicObject value0 : certDys) {
            String suffix = value0.getString("certtype.id");
            List<DrawFormFieldDto> fieldsList = fieldGroup.get(suffix);
            // Records which stored certificate belongs to each type; the edit save updates these
            // and deletes those no longer shown.
            indexAndCertIdMap.put(Long.parseLong(suffix), value0.getPkValue());
            DynamicObject certDy = certDys[index];
            if (fieldsList == null || fieldList.size() == 0) {
                this.getView().setVisible(Boolean.FALSE, new String[]{""});
                continue;
            }
            for (int i = 0; i < fieldsList.size(); i++) {
                DrawFormFieldDto fieldDto = fieldsList.get(i);
                String field = fieldDto.getField();
                String[] split = field.split("-");
                String dbField = split[0];
                String classSimpleName = fieldDto.getClassSimpleName();
                if (!ATTACHMENT_PROP.equals(classSimpleName)) {
                    // The database field is the key without its suffix, e.g. "number" for
                    // "number-1010".
                    Object objValue = certDys[index].get(dbField);
                    String labelValue = String.valueOf(getRealData(objValue, field));
                    labelValue = setLabelNewValueIfExist(fieldDto, null, field, certDy, labelValue);
                    Control control = this.getControl(field);
                    // Read-only layouts draw labels, which get display text; editable layouts get
                    // model values.
                    if (control instanceof Label) {
                        Label label = (Label) control;
                        label.setText(HRStringUtils.isEmpty(labelValue) ? "-" : labelValue);
                        if ("ComboProp".equals(classSimpleName)) {
                            List<ComboItem> comboItemList = fieldDto.getComboItemList();
                            Optional<ComboItem> first = comboItemList.stream().filter(arg -> arg.getValue().equals(objValue)).findFirst();
                            // Combo values are shown by their item caption rather than the stored
                            // value.
                            first.ifPresent(comboItem -> label.setText(String.valueOf(getRealData(comboItem.getCaption(), field))));
                        } else if ("BooleanProp".equals(classSimpleName)) {
                            // Boolean text "0" shows as 否 (no), any other non-empty text as 是
                            // (yes), and empty as "-".
                            String value = HRStringUtils.isEmpty(labelValue) ? "-" :
                                    "0".equals(labelValue) ? ResManager.loadKDString("否", "AbstractCardDrawEdit_12", "hr-hspm-formplugin") :
                                            ResManager.loadKDString("是", "AbstractCardDrawEdit_13", "hr-hspm-formplugin");
                            label.setText(value);
                        } else if ("DateProp".equals(classSimpleName)) {
                            try {
                                // A date equal to the maximum date is shown as "-".
                                if (!HRStringUtils.equals("-", labelValue) && CommonUtil.getMaxDate(HspmDateUtils.parseDate(labelValue))) {
                                    label.setText("-");
                                }
                            } catch (ParseException exception) {
                                logger.error("parseDateError", exception);
                            }
                        }
                    } else {
                        Object newvalue = setFormValueForEditPage("", fieldDto, classSimpleName, certDy, field, objValue);
                        getModel().setValue(field, newvalue);
                    }
                    // Stored values are kept for later change comparison; locale values are
                    // flattened to text and empty basic-data or org references stored as 0.
                    oldObj.put(field, objValue);
                    if (objValue instanceof OrmLocaleValue) {
                        String localeValue = ((OrmLocaleValue) objValue).getLocaleValue();
                        oldObj.put(field, HRStringUtils.isEmpty(localeValue) ? "" : localeValue);
                    }
                    if ((classSimpleName.equals("BasedataProp") || classSimpleName.equals("OrgProp")) && objValue == null) {
                        oldObj.put(field, Long.parseLong("0"));
                    }
                }
            }
            index++;
        }
        oldDbData.put(entityId + "oldDbData", SerializationUtils.toJsonString(oldObj));
        pageCache.put("indexAndCertIdMap", SerializationUtils.toJsonString(indexAndCertIdMap));
        for (int certCount = 0; certCount < certDys.length; certCount++) {
            DynamicObject certDy = certDys[certCount];
            String suffix = certDy.getString("certtype.id");
            String field = CERT_ATTACHMENT_KEY + "-" + suffix;
            // The attachment key is rewritten from "<key>-<typeId>" to "<key>-<certId>", because
            // setAttachment reads the record id after "-" while the suffix argument still selects
            // the "<key>-<typeId>" panel.
            this.setAttachment("hrpi_pereduexpcert", field.replace("-" + suffix, "-" + certDy.getPkValue()), suffix + "");
        }
    }

    /**
     * Drops certificates with datastatus "-3" unless their id appears as a certificate entry in
     * the home-page entry cache for this group; all other records are kept in their original
     * order.
     */
    private DynamicObject[] getDynamicObjects(DynamicObject[] certDyArr) {
        String entryCache = PageCacheUtils.getHomePageCache(this.getView()).get(tabList.get("groupname") + "-" + "entrycache");
        List<HashMap<String, Object>> collection = new ArrayList<>();
        if (HRStringUtils.isNotEmpty(entryCache)) {
            collection = SerializationUtils.fromJsonString(entryCache, List.class);
        }
        Set<Object> collect = collection.stream()
                .filter(map -> map.get("entityName").equals("hrpi_pereduexpcert"))
                .map(map -> map.get("dataid")).collect(Collectors.toSet());

        List<DynamicObject> certDyList = Arrays.stream(certDyArr).collect(Collectors.toList());
        Iterator<DynamicObject> iterator = certDyList.iterator();
        while (iterator.hasNext()) {
            DynamicObject certDy = iterator.next();
            if (!collect.contains(certDy.getLong("id")) && certDy.getString("datastatus").equals("-3")) {
                iterator.remove();
            }
        }
        return certDyList.toArray(new DynamicObject[certDyList.size()]);
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners("btnsave");
        this.addClickListeners("addcert");
        // 毕业学校F7选择前监听
        Control control = this.getControl("graduateschool");
        if (control instanceof BasedataEdit) {
            BasedataEdit editGraduateschool = (BasedataEdit) control;
            editGraduateschool.addBeforeF7SelectListener(this);
        }
    }

    //设置附件值
    protected void setAttachment(String formId, String attachKey, String suffix) {
        String[] split = attachKey.split("-");
        String pkId = split[1];

        List<Map<String, Object>> attachments = AttachmentServiceHelper.
                getAttachments(formId, pkId, CERT_ATTACHMENT_KEY, getView() instanceof IMobileView);

        //保存和提交后从缓存取附件信息
        String entrycache = PageCacheUtils.getHomePageCache(this.getView()).get(tabList.get("groupname") + "-" + "entrycache");
        List<HashMap<String, Object>> collection = new ArrayList<>();
        if (HRStringUtils.isNotEmpty(entrycache)) {
            collection = SerializationUtils.fromJsonString(entrycache, List.class);
        }
        Optional<HashMap<String, Object>> first = collection.stream()
                .filter(map -> map.get("dataid").toString().equals(pkId) &&
                        map.get("fieldname").equals(CERT_ATTACHMENT_KEY) &&
                        map.get("entityName").equals(formId) && !Boolean.FALSE.equals(map.get("isdel")))
                .findFirst();
        if (first.isPresent()) {
            Object newValue = first.get().get("newvalue");
            if (newValue != null && HRStringUtils.isNotEmpty((String.valueOf(newValue)))) {
                attachments = AttachmentServiceHelper.
                        getAttachments(formId, newValue, CERT_ATTACHMENT_KEY, getView() instanceof IMobileView);
            }
        }

        //附件操作权限
        for (Map<String, Object> attachmentMap : attachments) {
            // Every attachment receives the same "visible" value before being sent to the client.
            attachmentMap.put("visible", "1111");
        }
        AttachmentPanel attachmentEdit = (AttachmentPanel) getView().getControl(CERT_ATTACHMENT_KEY + "-" + suffix);
        // Types not drawn as panels have no control, so nothing is pushed or cached for them.
        if (attachmentEdit == null) {
            return;
        }
        //将controlKey对应的附件信息(attachments)装载到控件中
        IClientViewProxy proxy = (IClientViewProxy) attachmentEdit.getView().getService(IClientViewProxy.class);
        proxy.setFieldProperty(attachmentEdit.getKey(), "v", attachments);
        //将附件信息放在前端缓存中，供附件插件获取
        getView().getPageCache().put(CERT_ATTACHMENT_KEY + "-" + suffix, SerializationUtils.toJsonString(attachments));
        String cacheAttachKey = CERT_ATTACHMENT_KEY + "-" + suffix;
        //将附件信息放在前端缓存中，供附件插件获取
        getView().getPageCache().put(cacheAttachKey, SerializationUtils.toJsonString(attachments));
        // The per-page "TampAttCache" map gathers attachment lists of all panels under their
        // control keys.
        String cacheJsonString = getPageCache().get("TampAttCache" + getView().getPageId());
        Map<String, Object> attachmentInfo = HRStringUtils.isNotEmpty(cacheJsonString) ?
                SerializationUtils.fromJsonString(cacheJsonString, Map.class) : new HashMap<>();
        attachmentInfo.put(cacheAttachKey, attachments);
        cacheJsonString = SerializationUtils.toJsonString(attachmentInfo);
        getPageCache().put("TampAttCache" + getView().getPageId(), cacheJsonString);
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        diffDialogOrForm();
        super.loadCustomControlMetas(args);
    }

    @Override
    protected void drawFormTitleFlex(int index, List<Map<String, Object>> groups, FlexPanelAp flexPanelAp, boolean isNeedTitle) {
        //只有证件信息不添加页签
        int size = ((ArrayList<Map<String, Object>>) groups.get(0).get("fields")).size();
        if (size == 1) {
            return;
        }
        ArrayList<Object> idsList = getIdsList();
        FlexPanelAp linePanelAp = new FlexPanelAp();
        linePanelAp.setShrink(0);
        linePanelAp.setGrow(0);
        linePanelAp.setDirection("row");
        linePanelAp.setWidth(new LocaleString("100%"));
        linePanelAp.setBackColor("#ffffff");
        linePanelAp.setAlignContent("space-between");
        linePanelAp.setAlignItems("center");
        linePanelAp.setWrap(false);
        Style style = new Style();
        Border border = new Border();
        border.setBottom("0.5px_solid_#e5e5e5");
        style.setBorder(border);
        linePanelAp.setStyle(style);
        LabelAp labelAp = new LabelAp();
        VectorAp vectorAp = new VectorAp();
        vectorAp.setClickable(true);
        vectorAp.setWidth(new LocaleString("20px"));
        vectorAp.setHeight(new LocaleString("20px"));
        vectorAp.setfontClass("kdfont kdfont-tianjia5");
        vectorAp.setForeColor("themeColor");
        vectorAp.setVisible("init,new,edit,submit,audit");
        afterCreateFormTitleFlex(labelAp);
        if (index == 0) {
            labelAp.setId("label" + 0);
            labelAp.setKey("label" + 0);
        } else {
            // Certificate titles drop the bottom border and take 90% width, leaving room for the
            // delete control in the row.
            labelAp.getStyle().setBorder(null);
            labelAp.setWidth(new LocaleString("90%"));
            labelAp.setId("label" + idsList.get(index - 1));
            labelAp.setKey("label" + idsList.get(index - 1));
            vectorAp.setId("vector" + idsList.get(index - 1));
            vectorAp.setKey("vector" + idsList.get(index - 1));
            linePanelAp.setId("linepanel" + idsList.get(index - 1));
            linePanelAp.setKey("linepanel" + idsList.get(index - 1));
        }
        labelAp.setName(new LocaleString((String) groups.get(index).get("gname")));
        if (index == 0) {
            flexPanelAp.getItems().add(labelAp);
            return;
        }
        linePanelAp.getItems().add(labelAp);
        VectorAp deleteVectorAp = CardDrawElyHelper.createDeleteVectorAp("del_" + idsList.get(index - 1));
        linePanelAp.getItems().add(deleteVectorAp);
        flexPanelAp.getItems().add(linePanelAp);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (!checkDate()) {
            args.setCancel(true);
        }
        super.beforeDoOperation(args);
    }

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
            List<String> existsEducerttypeList = new ArrayList<>();
            ArrayList<Object> showIdsList = getShowIdsList();
            for (ListSelectedRow row : selectedRows) {
                Long educerttypeId = (Long) row.getPrimaryKeyValue();
                logger.info("PereduexpinfoEditPlugin#closedCallBack chooseEducerttypeCloseCallBack row.getPrimaryKeyValue: {}", educerttypeId);
                // A type not in the list captured at form open stops processing; rows before it
                // have already been added.
                if (!checkCertType(educerttypeId)) {
                    logger.info("EduExpPCEditPlugin#closedCallBack CHOOSEEDUATTACH_CLOSECALLBACK educerttypeId has not flexAp: {}",
                            educerttypeId);
                    return;
                }
                if (showIdsList.contains(educerttypeId.toString())) {
                    existsEducerttypeList.add(row.getName());
                    continue;
                }
                showIdsList.add(educerttypeId.toString());
                getPageCache().put("showidslist", SerializationUtils.toJsonString(showIdsList));
                //设置布局可见
                setCertFieldsVisible(educerttypeId.toString(), true, Boolean.TRUE);
            }
            if (!existsEducerttypeList.isEmpty()) {
                this.getView().showTipNotification(
                        String.format(
                                ResManager.loadKDString("教育证件类型“%s”已存在，请勿重复添加。", "PereduexpinfoEditPlugin_0", "hr-hspm-formplugin"),
                                HRStringUtils.arrayToString(existsEducerttypeList.toArray(), ","))
                );
            }
        }
    }

    /**
     * Builds a floating, multi-select mobile F7 list of enabled certificate types with status "C",
     * returning to closedCallBack under the picker action id.
     */
    public MobileListShowParameter openEducerttypeForm() {
        MobileListShowParameter showParameter = new MobileListShowParameter();
        showParameter.setBillFormId("hbss_educerttype");
        showParameter.setFormId("bos_moblisttabf7");
        showParameter.setMultiSelect(true);
        showParameter.setLookUp(true);
        showParameter.setShowTitle(true);
        showParameter.setCloseCallBack(new CloseCallBack(this, CHOOSEEDUCERTTYPE_CLOSECALLBACK));
        showParameter.setHasRight(true);
        List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("status", "=", "C"));
        OpenStyle style = new OpenStyle();
        style.setShowType(ShowType.Floating);
        showParameter.setOpenStyle(style);
        return showParameter;
    }

    /**
     * Accepts a type only when it was part of the list captured at form open; otherwise tells the
     * user to reopen the page, because no panel was drawn for it.
     */
    private boolean checkCertType(Long eduTypeId) {
        List<Long> eduTypeList = getEduTypeList();
        boolean result = eduTypeList.contains(eduTypeId);
        if (!result) {
            this.getView().showErrorNotification(ResManager.loadKDString("教育证件类型发生变更，请退出编辑页面后再次进入。",
                    "PereduexpinfoEditPlugin_5", "hr-hspm-formplugin"));
        }
        return result;
    }

    /**
     * Returns an empty, unmodifiable list when the parameter was never set.
     */
    private List<Long> getEduTypeList() {
        List<Long> eduTypeList = Collections.EMPTY_LIST;
        String eduTypeListStr = (String) getView().getFormShowParameter().getCustomParam(PEREDUEXPCERT_TYPE_LIST);
        if (!HRStringUtils.isEmpty(eduTypeListStr)) {
            eduTypeList = SerializationUtils.fromJsonStringToList(eduTypeListStr, Long.class);
        }
        return eduTypeList;
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        ArrayList<Object> showIdsList = getShowIdsList();

        if ("btn_edit".equals(key)) {
            // Switching to edit reloads the form so the editable layout is drawn.
            this.getView().setStatus(OperationStatus.EDIT);
            this.getView().getFormShowParameter().setCustomParam("cus_status", "cus_edit");
            this.getView().invokeOperation("refresh");
            return;
        } else if (!BTN_DELETE.equals(key)) {
            if (key.contains("vector")) {
                // Keys like "vectordelete_1010" give type "1010", which is hidden and removed from
                // the shown list without a prompt.
                String[] split = key.split("_");
                String suffix = split[1];
                showIdsList.remove(suffix);
                this.getPageCache().put("showidslist", SerializationUtils.toJsonString(showIdsList));
                //设置布局不可见
                setCertFieldsVisible(suffix, true, Boolean.FALSE);
                return;
            } else if (HRStringUtils.equals(key, "addcert")) {
                MobileListShowParameter showParameter = openEducerttypeForm();
                //教育证件类型弹出mobform页面
                this.getView().showForm(showParameter);
                return;
            } else if (key.contains("del_")) {
                String[] split = key.split("_");
                String suffix = split[1];
                DynamicObject certTypeDyn = getCertDynByCertId(suffix);
                if (certTypeDyn != null) {
                    ConfirmCallBackListener confirm = new ConfirmCallBackListener(key, this);
                    String msg = String.format(ResManager.loadKDString("请确认是否把“%s”信息区域对应附件从该页面移除。", "MobileHomeTemplatePlugin_16", "hr-hspm-formplugin"), certTypeDyn.getString("name"));
                    this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, confirm);
                    return;
                }
            }
        }
        if (!checkDate()) {
            return;
        }
        super.click(evt);
        //在父类的基础上把每个证件的pereduexpcert扩展出来
        IPageCache pageCache = this.getView().getPageCache();
        Map<String, Object> tabList = SerializationUtils.fromJsonString(pageCache.get("newParams"), Map.class);
        List<Map<String, Object>> groups = (List<Map<String, Object>>) tabList.get("groups");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        OperationStatus status = formShowParameter.getStatus();
        //教育经历的外层保存(有可能只有证件信息)
        HRBaseServiceHelper expHelper = new HRBaseServiceHelper("hrpi_pereduexp");
        // The current model values are copied into a fresh experience object linked to the person
        // from the custom parameter; saveWhenAddNew saves this object.
        DynamicObject expDy = expHelper.generateEmptyDynamicObject();
        DynamicObject data = this.getModel().getDataEntity();
        HRDynamicObjectUtils.copy(data, expDy);
        long person = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("person"));
        expDy.set("person", person);
        boolean isNoCert = false;
        // With one group or fewer there are no certificates, so saving stops after the experience
        // record.
        if (groups.size() <= 1) {
            isNoCert = true;
        }

        // 保存
        if (key.equals("btn_save")) {
            List<Object> fieldsStr = null;
            if (!isSingleGroup()) {
                // Certificate field keys come from the "fields" cache prepared in beforeBindData.
                List<Map<String, Object>> fields = (List<Map<String, Object>>) SerializationUtils.fromJsonString(this.getView().getPageCache().get("fields"), List.class);
                fieldsStr = fields.stream().map(field -> field.get("number")).collect(Collectors.toList());
            }
            // 编辑
            if (status.equals(OperationStatus.EDIT)) {
                //删除已从页面移除的证件
                String indexAndCertIdMapStr = this.getView().getPageCache().get("indexAndCertIdMap");
                if (HRStringUtils.isNotEmpty(indexAndCertIdMapStr)) {
                    HashMap<String, Object> indexAndCertIdMap = (HashMap<String, Object>) SerializationUtils.fromJsonString(indexAndCertIdMapStr, Map.class);
                    for (Map.Entry<String, Object> entry : indexAndCertIdMap.entrySet()) {
                        if (!showIdsList.contains(entry.getKey())) {
                            // A separate helper bound to this view performs the delete.
                            AbstractMobileFormDrawEdit abstractMobileFormDrawEdit = new AbstractMobileFormDrawEdit();
                            abstractMobileFormDrawEdit.setView(this.getView());
                            abstractMobileFormDrawEdit.delData("hrpi_pereduexpcert", (Long) entry.getValue());
                        }
                    }
                }
                saveWhenEdit(isNoCert, showIdsList, fieldsStr, person, formShowParameter.getCustomParam("pkid"));
            } else if (status.equals(OperationStatus.ADDNEW)) {
                saveWhenAddNew(isNoCert, expDy, showIdsList, fieldsStr, person);
            }
        }
    }

    /**
     * True when the person has more than one current, valid, initstatus "2" experience record.
     */
    private boolean queryEduByPersonId(Long personId) {
        QFilter conFilter = new QFilter("person", "=", personId);
        QFilter initStatusFilter = new QFilter("initstatus", "=", "2");
        QFilter dataFilter = new QFilter("datastatus", "=", "1");
        QFilter curFilter = new QFilter("iscurrentversion", "=", "1");
        return helper.count(helper.getEntityName(), new QFilter[]{curFilter, initStatusFilter, dataFilter, conFilter}) > 1;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (callBackId.contains("del_") && MessageBoxResult.Yes.toString().equals(messageBoxClosedEvent.getResultValue())) {
            String[] split = callBackId.split("_");
            String suffix = split[1];
            ArrayList<Object> showIdsList = getShowIdsList();
            showIdsList.remove(suffix);
            this.getPageCache().put("showidslist", SerializationUtils.toJsonString(showIdsList));
            //设置布局不可见
            setCertFieldsVisible(suffix, true, Boolean.FALSE);
            setCertFieldNull(suffix);
            String controlKeyName = this.CERT_ATTACHMENT_KEY + "-" + suffix;
            AttachmentPanel attachmentEdit = (AttachmentPanel) getView().getControl(CERT_ATTACHMENT_KEY + "-" + suffix);
            if (attachmentEdit == null) {
                return;
            }
            String attachJsonString = this.getPageCache().get(controlKeyName);
            List<Map<String, Object>> attachments = SerializationUtils.fromJsonString(attachJsonString, List.class);
            if (!CollectionUtils.isEmpty(attachments)) {
                String removeUid = (String) attachments.get(0).get("uid");
                String removeUidString = this.getPageCache().get("removeUid");
                // A fresh set is used unless uids from earlier removals are cached, in which case
                // they are kept and this one is added.
                Set<String> removeUidSet = new HashSet<>(attachments.size());
                if (!HRStringUtils.isEmpty(removeUidString)) {
                    removeUidSet = SerializationUtils.fromJsonString(removeUidString, Set.class);
                }
                removeUidSet.add(removeUid);
                this.getPageCache().put("removeUid", SerializationUtils.toJsonString(removeUidSet));
            }

            List<Map<String, Object>> newAttachments = Lists.newArrayListWithExpectedSize(16);
            IClientViewProxy proxy = (IClientViewProxy) attachmentEdit.getView().getService(IClientViewProxy.class);
            proxy.setFieldProperty(attachmentEdit.getKey(), "v", newAttachments);
            this.getPageCache().put(controlKeyName, SerializationUtils.toJsonString(newAttachments));
            this.getPageCache().put("isAttachChanged", "1");
        }
    }

    /**
     * Clears every certificate field of one type: cached keys like "number-1010" give base
     * "number", so for suffix "1020" the model field "number-1020" is set to null.
     */
    private void setCertFieldNull(String suffix) {
        List<Map<String, Object>> fieldList = SerializationUtils.fromJsonString(getView().getPageCache().get("fields"), List.class);
        List<String> numberFieldList = fieldList.stream().map(propMap -> (String) propMap.get("number")).collect(Collectors.toList());
        for (String numberField : numberFieldList) {
            String onlyFieldName = numberField.split("-")[0];
            this.getModel().setValue(onlyFieldName + "-" + suffix, null);
        }
    }

    /**
     * Loads a certificate type's id and name, or null when none matches.
     */
    private DynamicObject getCertDynByCertId(String suffix) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_educerttype");
        QFilter idFilter = new QFilter("id", "=", Long.parseLong(suffix));
        return helper.queryOne("id, name", new QFilter[]{idFilter});
    }

    /**
     * Loads id and type name of a certificate of the current person for the given type.
     */
    private DynamicObject getPersonCertDynByCertId(String suffix) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_pereduexpcert");
        Long personId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("person"));
        QFilter filter = new QFilter("person", "=", personId);
        filter.and(new QFilter("certtype", "=", Long.parseLong(suffix)));
        return helper.queryOne("id, certtype.name", new QFilter[]{filter});
    }

    /**
     * Loads the person's current-version records with datastatus "-3", excluding this record (or
     * id 0 when there is no "pkid").
     */
    private DynamicObject[] getTempInfo(Object person) {
        HRBaseServiceHelper eduHelper = new HRBaseServiceHelper("hrpi_pereduexp");
        Object pkId = getView().getFormShowParameter().getCustomParam("pkid");
        long id = 0L;
        if (pkId != null) {
            id = Long.parseLong(pkId + "");
        }
        return eduHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("person", "=", person),
                new QFilter("iscurrentversion", "=", "1"), new QFilter("datastatus", "=", "-3"), new QFilter("id", "!=", id)});
    }

    /**
     * Saves the edited experience record, then updates each shown certificate that already has a
     * stored record and adds the rest, each linked to pkValue, and closes the view.
     */
    private void saveWhenEdit(boolean isNoCert, ArrayList<Object> showIdsList, List<Object> fieldsStr, Object person, Object pkValue) {
        //存在审批字段
        Boolean existAuditField = Boolean.valueOf(getPageCache().get("existAuditField"));
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        //审批过高学历
        Boolean isHighAudit = Boolean.valueOf(getPageCache().get("isHighAudit"));
        Map<String, Object> result = null;
        getTempInfo(person);
        // Without approval fields the person's other highest-degree record is looked up so it can
        // be demoted.
        if (!existAuditField) {
            dynamicObjects = updateIsHighestDegree(person);
        }
        if (!isHighAudit) {
            // Without approval on the highest-degree field the update is built from the page data;
            // the update flow then reaches switchUpdateData, which adjusts other records'
            // highest-degree flags.
            DynamicObjectCollection models = buildUpdateSingleAttachData("hrpi_pereduexp", getView(), null, null);
            result = updateAttachData("hrpi_pereduexp", getView(), models, false);
            successAfterSave(0L, result, this.getAttachmentKey(), "hrpi_pereduexp");
        } else {
            result = updateAttachData("hrpi_pereduexp", getView(), false, null);
            HRBaseServiceHelper eduHelper = new HRBaseServiceHelper("hrpi_pereduexp");
            successAfterSave(0L, result, this.getAttachmentKey(), "hrpi_pereduexp");
            if (dynamicObjects.size() > 0) {
                DynamicObject pageDynamic = dynamicObjects.get(0);
                DynamicObject oldDy = eduHelper.generateEmptyDynamicObject();
                HRDynamicObjectUtils.copy(pageDynamic, oldDy);
                oldDy.set("id", pageDynamic.getPkValue());
                oldDy.set("ishighestdegree", "1");
            }
        }
        if (isNoCert) {
            closeView(this.getView(), result, this.getView().getParentView());
            return;
        }

        HashMap<String, Object> indexAndCertIdMap = (HashMap<String, Object>) SerializationUtils.fromJsonString(this.getView().getPageCache()
                .get("indexAndCertIdMap"), Map.class);
        HRBaseServiceHelper certHelper = new HRBaseServiceHelper("hrpi_pereduexpcert");
        if (showIdsList != null) {
            // Walks shown types in the order they were added; a type with an entry in the
            // bind-time map is an update, otherwise an insert.
            for (int i = 1; i <= showIdsList.size(); i++) {
                DynamicObjectCollection certDys = new DynamicObjectCollection();
                DynamicObject certDy = certHelper.generateEmptyDynamicObject();
                Object suffix = showIdsList.get(i - 1);
                Object idValue = indexAndCertIdMap.get(suffix);
                DynamicObject data = null;
                Map<String, Object> resultMap = new HashMap<>(16);
                if (idValue != null) {
                    // The stored certificate is reloaded and copied, then person, field values,
                    // link and type are applied to the copy; its id is cached so the attachment
                    // step below can reference it.
                    data = certHelper.loadSingle(idValue + "");
                    HRDynamicObjectUtils.copy(data, certDy);
                    Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
                    PersonModelUtil.setPersonModelValue(certDy, customParams);
                    copyValue(fieldsStr, certDy, suffix);
                    certDy.set("pereduexp", pkValue);
                    certDy.set("certtype", suffix);
                    getView().getPageCache().put("hrpi_pereduexpcertpkid", idValue + "");
                    certDys.add(toCopyUpdateDy(suffix + "", certHelper, data, null,
                            null, "hrpi_pereduexpcert", null));
                    resultMap = updateAttachData("hrpi_pereduexpcert", getView(), certDys, false);
                } else {
                    // A new certificate is built only from the form's "<field>-<typeId>" values
                    // plus person, record link and type id.
                    copyValue(fieldsStr, certDy, suffix);
                    certDy.set("person", person);
                    certDy.set("pereduexp", pkValue);
                    certDy.set("certtype", Long.valueOf(String.valueOf(suffix)));
                    resultMap = addAttachData((String) suffix, "hrpi_pereduexpcert", getView(), certDy, false);
                }
                String attachKey = CERT_ATTACHMENT_KEY + "-" + suffix;
                String attachStr = getPageCache().get(attachKey);
                if (attachStr != null) {
                    List<Map<String, Object>> attachData = SerializationUtils.fromJsonString(attachStr, List.class);
                    //保存附件进来的缓存
                    getPageCache().put(attachKey, SerializationUtils.toJsonString(attachData));
                    String certId = getView().getPageCache().get("hrpi_pereduexpcertpkid");
                    certId = HRStringUtils.isEmpty(certId) ? "0" : certId;
                    // New certificates pass id "0", so a cached id from an earlier type in the
                    // loop is not reused.
                    if (idValue == null) {
                        certId = "0";
                    }
                    successAfterSave(certId, resultMap, attachKey, "hrpi_pereduexpcert");
                }
            }
        }
        closeView(this.getView(), result, this.getView().getParentView());
    }

    /**
     * Copies one type's form values into a certificate: each key such as "number-1010" yields
     * "number", read from "number-<suffix>"; basic-data values are stored by primary key.
     */
    private void copyValue(List<Object> fieldsStr, DynamicObject certDy, Object suffix) {
        for (Object certField : fieldsStr) {
            String certFieldStr = String.valueOf(certField);
            String dbField = certFieldStr.split("-")[0];
            String modelField = dbField + "-" + suffix;
            Object value = this.getModel().getDataEntity().get(modelField);
            if (value instanceof DynamicObject) {
                certDy.set(dbField, ((DynamicObject) value).getPkValue());
            } else {
                certDy.set(dbField, value);
            }
        }
    }

    /**
     * 是否存在审批字段
     *
     * @param groups
     * @return
     */
    private boolean isExistAuditField(List<Map<String, Object>> groups) {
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
     * Returns the person's other record currently marked highest degree, copied with its flag set
     * to "0" and its original id, when this record is marked highest; otherwise an empty
     * collection. With approval fields it looks at datastatus "-3" records, otherwise at "1".
     */
    private DynamicObjectCollection updateIsHighestDegree(Object person) {
        //无最高学历字段时不处理
        if (!PropertyHelper.existProperty(getModel().getDataEntity(), "ishighestdegree")) {
            return new DynamicObjectCollection();
        }
        Object pkId = getView().getFormShowParameter().getCustomParam("pkid");
        long id = 0L;
        if (pkId != null) {
            id = Long.parseLong(pkId + "");
        }
        HRBaseServiceHelper eduHelper = new HRBaseServiceHelper("hrpi_pereduexp");
        Boolean existAuditField = Boolean.valueOf(getPageCache().get("existAuditField"));
        ArrayList<String> statusList = new ArrayList<>();
        if (existAuditField) {
            statusList.add("-3");
        } else {
            statusList.add("1");
        }
        DynamicObject[] exps = eduHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("person", "=", person),
                new QFilter("iscurrentversion", "=", "1"), new QFilter("datastatus", "in", statusList),
                new QFilter("id", "!=", id)});
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        if (exps.length != 0) {
            DynamicObject data = this.getModel().getDataEntity();
            boolean isHighestDegree = data.getBoolean("ishighestdegree");
            if (isHighestDegree) {
                for (DynamicObject exp : exps) {
                    if (exp.getBoolean("ishighestdegree")) {
                        DynamicObject dynamicObject = eduHelper.generateEmptyDynamicObject();
                        //数据库之前的值
                        exp.set("ishighestdegree", "0");
                        HRDynamicObjectUtils.copy(exp, dynamicObject);
                        dynamicObject.set("id", exp.getPkValue());
                        dynamicObjects.add(dynamicObject);
                        //历史高学历只能有一个
                        return dynamicObjects;
                    }
                }
            }
        }
        return dynamicObjects;
    }

    /**
     * Adds the experience record, finds its new id and adds one certificate per shown type linked
     * to it, then closes the view; without certificates it closes right after the first save.
     */
    private void saveWhenAddNew(boolean isNoCert, DynamicObject expDy, ArrayList<Object> showIdsList, List<Object> fieldsStr, Object person) {
        HRBaseServiceHelper certHelper = new HRBaseServiceHelper("hrpi_pereduexpcert");
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        //虚假ID
        Map<String, Object> result = addAttachData("0", "hrpi_pereduexp", getView(), expDy, dynamicObjects, false);
        successAfterSave(0L, result, this.getAttachmentKey(), "hrpi_pereduexp");
        if (isNoCert) {
            closeView(this.getView(), result, this.getView().getParentView());
            return;
        }
        //hrpi_pereduexp-pkid
        Long newInsertEduExpId = 0L;
        Object dataMap = result.get("data");
        // With one added object the new id is the last of the returned ids; e.g. data [{ids: [11,
        // 12]}] gives 12.
        if (dataMap != null && dynamicObjects.size() == 1) {
            List<Long> longs = (List<Long>) ((HashMap<String, Object>) ((List<?>) dataMap).get(0)).get("ids");
            newInsertEduExpId = longs.get(longs.size() - 1);
        } else {
            // Otherwise the id stored in "pkid" by switchAddData is used; when it is 0 no
            // certificate is saved and the view stays open.
            Long believePkid = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("pkid"));
            believePkid = believePkid == null ? 0 : believePkid;
            if (believePkid == 0) {
                return;
            }
            newInsertEduExpId = believePkid;
        }
        getPageCache().put("newInsertEduExpId", newInsertEduExpId + "");
        DynamicObject data = this.getModel().getDataEntity();
        for (int i = 1; i <= showIdsList.size(); i++) {
            DynamicObject certDy = certHelper.generateEmptyDynamicObject();
            Object suffix = showIdsList.get(i - 1);
            for (Object certField : fieldsStr) {
                String certFieldStr = String.valueOf(certField);
                String dbField = certFieldStr.split("-")[0];
                String realCertStr = dbField + "-" + suffix;
                Object value = data.get(realCertStr);
                if (value instanceof DynamicObject) {
                    Object id = ((DynamicObject) value).getPkValue();
                    certDy.set(dbField, id);
                } else {
                    certDy.set(dbField, value);
                }
            }
            certDy.set("person", person);
            certDy.set("certtype", Long.valueOf(String.valueOf(suffix)));
            certDy.set("pereduexp", newInsertEduExpId);
            Map<String, Object> resultMap = addAttachData(suffix + "", "hrpi_pereduexpcert", getView(), certDy, false);

            String attachKey = CERT_ATTACHMENT_KEY + "-" + suffix;
            //将附件插件从页面中获取出来
            AttachmentPanel panel = (AttachmentPanel) this.getControl(attachKey);
            if (panel != null) {
                List<Map<String, Object>> attachData = panel.getAttachmentData();
                if (attachData != null) {
                    getPageCache().put(attachKey, SerializationUtils.toJsonString(attachData));
                    successAfterSave(0L, resultMap, attachKey, "hrpi_pereduexpcert");
                }
            }
        }
        closeView(this.getView(), result, this.getView().getParentView());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ArrayList<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("datastatus", "=", "1"));
        qFilters.add(new QFilter("iscurrentversion", "=", "1"));
        beforeF7SelectEvent.setCustomQFilters(qFilters);
    }

    @Override
    protected void appendEntryNotPassInfo(StringBuilder info, DynamicObjectCollection entryentity, Map<String, Object> tabList, Long pkid) {
        super.appendEntryNotPassInfo(info, entryentity, tabList, pkid);
        HRBaseServiceHelper certHelper = new HRBaseServiceHelper("hrpi_pereduexpcert");
        //当前版本数据
        QFilter VersionFilter = new QFilter("iscurrentversion", "=", "1");
        //数据状态
        QFilter statusFilter = new QFilter("datastatus", "in", new String[]{"1", "-3"});
        ArrayList<Object> showIdsList = getShowIdsList();
        ArrayList<Long> longs = new ArrayList<>();
        showIdsList.forEach(id -> longs.add(Long.valueOf(Long.parseLong(id.toString()))));
        DynamicObject[] certDys = certHelper.loadDynamicObjectArray("hrpi_pereduexpcert", new QFilter[]{
                new QFilter("certtype", "in", longs),
                new QFilter("pereduexp", "=", pkid),
                VersionFilter,
                statusFilter
        });
        logger.info("certDys=={}=={}", certDys, certDys.length);

        for (DynamicObject certDy : certDys) {
            for (DynamicObject next : entryentity) {
                //判断某字段是否是临时态和在当前编辑模块下
                if (next.getBoolean("status") && next.get("firstgroupnum").equals(tabList.get("targetkey"))
                        && next.get("dataid").equals(certDy.getPkValue())) {
                    String displayName = next.getString("displayname");
                    //附件类型字段设置证件名称
                    if (next.getString("fieldtype").equals(FieldTypeEnum.ATTACHMENT.getType())) {
                        displayName = certDy.getDynamicObject("certtype").getString("name");
                        info.append(displayName).append(":").append(HRStringUtils.isNotEmpty(next.getString("reason")) ? next.getString(
                                "reason") : ResManager.loadKDString("未填写不通过理由。", "AbstractMobileFormDrawEdit_3", "hr-hspm-formplugin")).append("\r\n");
                    }
                }
            }
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        //用于把信息区域不显示的分录显示在界面上
        if (key.contains("vector")) {
            Vector vector = new Vector();
            vector.setKey(e.getKey());
            vector.setView(this.getView());
            vector.addClickListener(this);
            e.setControl(vector);
        } else if (e.getKey().equals("addcert")) {
            Vector vector = new Vector();
            vector.setKey(e.getKey());
            vector.setView(this.getView());
            vector.addClickListener(this);
            e.setControl(vector);
        } else if (e.getKey().contains("del_")) {
            Label label = new Label();
            label.setKey(e.getKey());
            label.addClickListener(this);
            label.setView(this.getView());
            e.setControl(label);
        }
    }

    @Override
    protected void switchUpdateData(DynamicObjectCollection objectCollection, DynamicObject dynamicObject) {
        super.switchUpdateData(objectCollection, dynamicObject);
        // 过滤没有最高学历的
        if (!dynamicObject.getDataEntityType().getProperties().containsKey("ishighestdegree")) {
            return;
        }
        //编辑形式对最高学历进行操作
        //审批录入最高学历
        Boolean isHighAudit = Boolean.valueOf(getPageCache().get("isHighAudit"));
        if (!isHighAudit) {
            String pkId = (String) getView().getFormShowParameter().getCustomParam("pkid");
            //数据库中dy记录
            DynamicObject oldDy = helper.queryOne(pkId);
            if (oldDy.getBoolean("ishighestdegree") && !dynamicObject.getBoolean("ishighestdegree")) {
                //取消最高学历
                BusinessUtils.closeHighestDegree(helper, oldDy.getLong("person.id"), objectCollection, oldDy);
            } else if (!oldDy.getBoolean("ishighestdegree") && dynamicObject.getBoolean("ishighestdegree")) {
                //设置为最高学历
                BusinessUtils.openHighestDegree(helper, oldDy.getLong("person.id"), objectCollection);
            }
        }
    }

    @Override
    protected void switchAddData(DynamicObjectCollection objectCollection, DynamicObject dynamicObject) {
        super.switchAddData(objectCollection, dynamicObject);
        if (!dynamicObject.getDataEntityType().getProperties().containsKey("ishighestdegree")) {
            return;
        }
        // id为空时生成id并同步设置pkid
        if (objectCollection != null && objectCollection.size() > 0) {
            DynamicObject object = objectCollection.get(0);
            if (object.getLong("id") == 0L) {
                long longId = ORM.create().genLongId(dynamicObject.getDataEntityType().getName());
                object.set("id", longId);
                this.getView().getFormShowParameter().setCustomParam("pkid", String.valueOf(longId));
            }
        }

        Boolean isHighAudit = Boolean.valueOf(getPageCache().get("isHighAudit"));
        if (!isHighAudit && "1".equals(dynamicObject.getString("ishighestdegree"))) {
            Long personId = (Long) getView().getFormShowParameter().getCustomParam("person");
            BusinessUtils.openHighestDegree(helper, personId, objectCollection);
        }
    }
}
