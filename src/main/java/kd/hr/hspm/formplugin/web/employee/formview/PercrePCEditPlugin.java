/*
 * Builds and drives the PC edit form for one record of the hrpi_percre entity, which holds a
 * person's certificate data: type, number, dates, front and back images and attachments.
 * drawMainFlex lays the configured fields out in a first row, an image area, an attachment area
 * and a second row, and caches the configured and audited field sets in the page cache.
 * afterBindData and propertyChanged read those sets back to show only the fields that fit the
 * chosen certificate type. For the identity-card type they can also fill fields from OCR of the
 * uploaded images. beforeClick validates dates, number format and uniqueness, then click routes to
 * addSave or editSave, which also move the major flag between the person's records before saving
 * and closing.
 */
package kd.hr.hspm.formplugin.web.employee.formview;

import com.google.common.collect.Sets;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.service.ocr.HROcrValidateServiceHelper;
import kd.hr.hspm.business.ServiceFactory;
import kd.hr.hspm.business.mservice.IHspmOcrService;
import kd.hr.hspm.business.util.HpfsParamUtil;
import kd.hr.hspm.business.util.UniquenessCheckUtil;
import kd.hr.hspm.common.entity.ocr.AlgoResultData;
import kd.hr.hspm.common.entity.ocr.IdCardBackResult;
import kd.hr.hspm.common.entity.ocr.IdCardFrontResult;
import kd.hr.hspm.formplugin.web.schedule.utils.PercreFieldUtils;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.common.constants.HspmCommonConstants;
import kd.sdk.hr.hspm.common.dto.DrawFormFieldDto;
import kd.sdk.hr.hspm.common.entity.PercreField;
import kd.sdk.hr.hspm.common.enums.ClientTypeEnum;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.sdk.hr.hspm.common.utils.CommonUtil;
import kd.sdk.hr.hspm.common.utils.HspmDateUtils;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;
import kd.sdk.hr.hspm.formplugin.web.file.employee.base.AbstractPCFormDrawEdit;
import kd.hr.hspm.formplugin.web.schedule.utils.ApCreateUtils;
import kd.hr.hspm.formplugin.web.schedule.service.FieldContainerViewService;

/**
 * Form plugin whose hooks the inherited drawing base calls. Between calls, state is kept in the
 * page cache rather than in instance fields, apart from the query helper.
 */
public class PercrePCEditPlugin extends AbstractPCFormDrawEdit {

    /**
     * Only used to log date strings from OCR results that fail to parse.
     */
    private static final Log logger = LogFactory.getLog(PercrePCEditPlugin.class);
    /**
     * 至于容器之外的图片字段
     */
    private static final Set<String> IMAGE_FIELD =
            Collections.unmodifiableSet(Sets.newHashSet("faceimage", "reverseimage"));
    /**
     * 至于容器第一行的字段
     */
    private static final Set<String> FIRST_FIELD =
            Collections.unmodifiableSet(Sets.newHashSet("credentialstype", "ismajor"));
    /**
     * 证件信息配置字段
     */
    private static final String PERCRE_CONFIG_FIELD = "percreConfigField";
    /**
     * 证件信息受审核字段
     */
    private static final String PERCRE_AUDIT_FIELD = "percreAuditField";
    /**
     * 第一行的容器标识
     */
    private static final String FIRST_FIELD_AP = "containerflex_0";
    /**
     * 第二行的容器标识
     */
    private static final String SECOND_FIELD_AP = "containerflex_1";
    /**
     * 上传图片容器的标识
     */
    private static final String IMAGE_AP_ID = "containerflex_image";
    /**
     * 上传附件容器的标识
     */
    private static final String ATTACH_AP_ID = "containerflex_attach";
    /**
     * 主记录字段
     */
    private static final String IS_MAJOR = "ismajor";
    /**
     * 反面图片容器
     */
    private static final String REVERSE_IMAGE = "reverseimagebigpic";
    /**
     * 证件类型编号
     */
    private static final String PERCRE_TYPE_NUMBER = "credentialstype.number";
    /**
     * Key of the tips panel that setDefaultTips adds to a new form; propertyChanged hides it again
     * on any field change.
     */
    private static final String PERCRETIPS = "percretips";
    /**
     * Query and load helper bound to hrpi_percre. It is used for the person's current records,
     * duplicate counts, single loads and empty objects for copies.
     */
    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_percre");
    /**
     * Shared, stateless-looking view service that builds the image and attachment containers; one
     * instance serves all plugin instances.
     */
    private static final FieldContainerViewService fieldContainerViewService = new FieldContainerViewService();

    @Override
    protected Map<String, String> getPageParams() {
        Map<String, String> pageParams = super.getPageParams();
        // Tells the drawing base which entity's field configuration to render; it overwrites any
        // page id the parent put in the map.
        pageParams.put(AbstractPCFormDrawEdit.PAGE_ID, "hrpi_percre");
        return pageParams;
    }

    /**
     * 限制出生日期和签发日期最大只能选择当前日期
     */
    @Override
    protected void dataFieldInputLimit() {
        // The date controls are looked up only when the field is configured on this form, so a
        // layout without birthday or issuedate is skipped instead of failing on getControl.
        if (isFieldExist("birthday")) {
            DateEdit birthday = (DateEdit) this.getControl("birthday");
            birthday.setMaxDate(new Date());
        }
        if (isFieldExist("issuedate")) {
            DateEdit issueDay = (DateEdit) this.getControl("issuedate");
            issueDay.setMaxDate(new Date());
        }
    }

    /**
     * Only the first group is drawn. Its field list must be non-empty, because list.get(0)
     * supplies the page id used for the data id. The page cache entries written here are read
     * later by afterBindData, getAuditFieldSet, existsAuditField and the credentialstype change,
     * so those reads depend on this method having run first.
     */
    protected void drawMainFlex(List<Map<String, Object>> groups, FlexPanelAp flexPanelAp, String groupNumber) {
        AttacheHandlerService.getInstance().setPadding(flexPanelAp, null, null, "10px", null);

        List<DrawFormFieldDto> list = formatFlexFields(groups.get(0));
        // 证件信息涉及到的字段
        Set<String> fieldSet = Sets.newHashSetWithExpectedSize(list.size());
        // 证件信息需要进行审相关审核的字段
        Set<String> auditFieldSet = Sets.newHashSetWithExpectedSize(list.size());
        // True when at least one configured field is under audit; only then is the audit tip label
        // made visible.
        boolean isAudit = false;
        for (DrawFormFieldDto drawFormFieldDto : list) {
            fieldSet.add(drawFormFieldDto.getField());
            if (drawFormFieldDto.isIsAudit()) {
                auditFieldSet.add(drawFormFieldDto.getField());
                isAudit = true;
            }
        }
        // Sets are stored as JSON strings because the page cache holds strings; readers
        // deserialize them back to a raw Set.
        getPageCache().put(PERCRE_CONFIG_FIELD, SerializationUtils.toJsonString(fieldSet));
        getPageCache().put(PERCRE_AUDIT_FIELD, SerializationUtils.toJsonString(auditFieldSet));
        if (isAudit) {
            this.getView().setVisible(Boolean.TRUE, "tipslabelap");
        }
        drawFormTitleFlex(0, groups, flexPanelAp, false);
        // 第一行容器
        List<DrawFormFieldDto> firstFieldList = new ArrayList<>(FIRST_FIELD.size());
        // 附件容器
        List<DrawFormFieldDto> attachList = new ArrayList<>(1);
        // 图片容器
        List<DrawFormFieldDto> imageList = new ArrayList<>(IMAGE_FIELD.size());
        // 第二行容器
        List<DrawFormFieldDto> secondFieldList = new ArrayList<>(list.size());
        // Each field goes to exactly one bucket, checked in this order. For example, the fields
        // credentialstype, ismajor, number, faceimage and attachmentpanelap_std end up as first
        // row {credentialstype, ismajor}, images {faceimage}, attachments {attachmentpanelap_std}
        // and second row {number}.
        list.forEach(fieldDto -> {
            if (FIRST_FIELD.contains(fieldDto.getField())) {
                firstFieldList.add(fieldDto);
            } else if (IMAGE_FIELD.contains(fieldDto.getField())) {
                imageList.add(fieldDto);
            } else if ("attachmentpanelap_std".equals(fieldDto.getField())) {
                // The attachment field's display name is replaced by the localized label before it
                // is drawn.
                fieldDto.setName(ResManager.loadKDString("附件", "PercreDrawPlugin_8",
                        "hr-hspm-formplugin", new Object[0]));
                attachList.add(fieldDto);
            } else {
                secondFieldList.add(fieldDto);
            }
        });

        // 渲染第一行
        DynamicObject[] currentEntry = CommonUtil.getCurrentEntry(this.getView());
        // The data id of the record being edited comes from the page id of the first configured
        // field; both rows and the image area are drawn against it.
        Long dataId = this.getDataId(list.get(0).getOrigPageId(), null);
        // Index 0 builds the first-row container. hiddenAndShow later toggles its children by keys
        // formed as FIRST_FIELD_AP plus the field name.
        FlexPanelAp firstFieldAp =
                this.getGroupAp(firstFieldList, (String) groups.get(0).get("gname"), groupNumber, 0L,
                        dataId, currentEntry);
        // 去除firstFieldAp的底外边距
        firstFieldAp.getStyle().getMargin().setBottom("");
        // Children are appended in display order: first row, images, attachments, the add-mode
        // tips, then the second row.
        flexPanelAp.getItems().add(firstFieldAp);

        // 渲染图片上传组件
        if (imageList.size() > 0) {
            flexPanelAp.getItems().add(this.drawImageFlex(imageList, dataId, groupNumber, currentEntry));
        }

        // 渲染附件上传组件
        if (attachList.size() > 0) {
            flexPanelAp.getItems().add(this.drawAttachFlex(attachList));
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        // The placeholder tips only appear when a new record is being added, before any
        // certificate type is picked.
        if (OperationStatus.ADDNEW.equals(status)) {
            // 渲染默认显示证件信息维护提示
            this.setDefaultTips(flexPanelAp);
        }

        // 渲染第二行
        FlexPanelAp secondFieldAp =
                this.getGroupAp(secondFieldList, (String) groups.get(0).get("gname"), groupNumber, 1L,
                        dataId, currentEntry);
        // 去除secondFieldAp的底外边距
        secondFieldAp.getStyle().getMargin().setBottom("");
        flexPanelAp.getItems().add(secondFieldAp);
    }

    private FlexPanelAp drawImageFlex(List<DrawFormFieldDto> imageList, Long dataId, String groupNumber,
                                      DynamicObject[] currentEntry) {
        String typeName = ResManager.loadKDString("附件", "PercreDrawPlugin_8", "hr-hspm-formplugin",
                new Object[0]);
        // The cus_status custom parameter is passed on so the image container can be drawn for the
        // current mode; afterBindData sets it to cus_edit in edit status.
        String status = (String) this.getView().getFormShowParameter()
                .getCustomParam("cus_status");
        // The container is created under IMAGE_AP_ID, the key that setVisibleByType uses to show
        // or hide the whole image area.
        FlexPanelAp flexPanelAp = fieldContainerViewService
                .redrawAdconApPCEdit(currentEntry, this.getView(), imageList, IMAGE_AP_ID, typeName,
                        "perattach", dataId, groupNumber, status);
        // Lays the front and back image boxes side by side and centers them on a white background
        // with 12px top padding.
        flexPanelAp.setDirection("row");
        // 居中
        flexPanelAp.setJustifyContent("center");
        flexPanelAp.setAlignContent("center");
        flexPanelAp.setAlignItems("center");
        flexPanelAp.setBackColor("#FFFFFF");
        Style style = new Style();
        Margin margin = new Margin();
        Padding padding = new Padding();
        padding.setTop("12px");
        style.setMargin(margin);
        style.setPadding(padding);
        flexPanelAp.setStyle(style);
        return flexPanelAp;
    }

    private FlexPanelAp drawAttachFlex(List<DrawFormFieldDto> attachList) {
        String typeName = ResManager.loadKDString("附件", "PercreDrawPlugin_8", "hr-hspm-formplugin",
                new Object[0]);
        // Created under ATTACH_AP_ID and stretched to full width, so the attachment panels stack
        // vertically in one column.
        FlexPanelAp flexPanelAp = ApCreateUtils.createOriginalFlexAp(ATTACH_AP_ID, typeName);
        flexPanelAp.setGrow(1);
        flexPanelAp.setShrink(1);
        flexPanelAp.setDirection("column");
        flexPanelAp.setBackColor("#FFFFFF");
        flexPanelAp.setWidth(new LocaleString("100%"));
        flexPanelAp.setOverflow("visible");
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("1px");
        style.setMargin(margin);
        flexPanelAp.setStyle(style);
        for (DrawFormFieldDto attach : attachList) {
            // Each attachment field gets its own panel, drawn with the employee-mobile client type
            // code.
            flexPanelAp.getItems().add(
                    fieldContainerViewService.drawAttachmentAp(attach, ClientTypeEnum.EMPLOYEE_MOBILE.getCode()));
        }
        return flexPanelAp;
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Records the image paths as loaded, before any edit. In edit status propertyChanged hands
        // these cache keys to setDeletePicFile when an image is cleared, so it can tell which
        // stored file was removed.
        boolean faceImage = getModel().getDataEntity().containsProperty("faceimage");
        if (faceImage) {
            String faceImagePath = (String) getModel().getValue("faceimage");
            this.getView().getPageCache().put("oldfaceimagepathcache", faceImagePath);
        }
        boolean reverseImage = getModel().getDataEntity().containsProperty("reverseimage");
        if (reverseImage) {
            String reverseImagePath = (String) getModel().getValue("reverseimage");
            this.getView().getPageCache().put("oldreverseimagepathcache", reverseImagePath);
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        // 记录长期生效字段是否受审核控制
        if (this.getAuditFieldSet().contains("isnofixedterm")) {
            this.getView().getPageCache().put("isnofixedterm_audit", "1");
        } else {
            this.getView().getPageCache().remove("isnofixedterm_audit");
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        if (OperationStatus.EDIT.equals(status)) {
            // 修改状态
            this.getView().setStatus(OperationStatus.EDIT);
            // The edit mode is also written to cus_status for the drawing code that reads it, and
            // the certificate type is locked once a record exists.
            this.getView().getFormShowParameter().setCustomParam("cus_status", "cus_edit");
            // 修改状态下证件类型不可编辑
            this.getView().setEnable(false, "credentialstype");
        }

        String pkId = (String) formShowParameter.getCustomParam("pkid");
        if (HRStringUtils.isNotEmpty(pkId)) {
            Long person = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("person"));
            DynamicObject[] info = getInfo(person);
            // When the person has exactly one current record with data status 1 and it is this
            // one, the major flag is locked, so the only certificate cannot stop being the major
            // one.
            if (info.length == 1 && pkId.equals(info[0].getString("id"))) {
                this.getView().setEnable(Boolean.FALSE, IS_MAJOR);
            }
        }

        // 显示维护中的证件信息类型的字段
        if (this.isFieldExist("credentialstype")) {
            // A type id of 0 means no type has been chosen yet; setVisibleByType handles that
            // case.
            long type = this.getModel().getDataEntity().getLong("credentialstype.id");
            Set<String> igSet = new HashSet<>(16);
            Set<String> allFields =
                    SerializationUtils.fromJsonString(getPageCache().get(PERCRE_CONFIG_FIELD), Set.class);
            this.setVisibleByType(type, igSet, allFields);
            // 影响长期有效按日期更新字段可编辑性（需要放到隐藏显示之后）
            BusinessUtils.dateChangedAfterSelected(getView(), "isnofixedterm",
                    "expirationdate", true);
            // The fields hidden for this type are cached under cacheingore; the same key is
            // refreshed whenever the type changes.
            this.getView().getPageCache().put("cacheingore", SerializationUtils.toJsonString(igSet));
            this.setAttachment("hrpi_percre", getAttachmentKey());
        }
        // Values set while binding, such as the long-term validity handling, are not to count as
        // user edits, so the dirty flag is cleared before the parent's afterBindData runs.
        this.getModel().setDataChanged(false);

        super.afterBindData(eventObject);
    }

    /**
     * 根据证件类型设置控件显示
     */
    private void setVisibleByType(long type, Set<String> ignoreSet, Set<String> allFields) {
        // 若当前bd_credtype.number不在配置表中,则与数据性质为其他一致,显示附件拍照或上传
        if (0L != type && !PercreFieldUtils.TYPE_FIELD_MAP.containsKey(type)) {
            // Any non-zero type missing from TYPE_FIELD_MAP is treated like NUMBER_1150_ID. Type 0
            // skips this remap and reaches the final else branch unless the map has an entry for
            // 0.
            type = HspmCommonConstants.NUMBER_1150_ID;
        }
        // 先显示第二行、图片及反面图片容器
        this.getView().setVisible(Boolean.TRUE, SECOND_FIELD_AP, IMAGE_AP_ID, REVERSE_IMAGE);

        PercreField percreField = PercreFieldUtils.TYPE_FIELD_MAP.get(type);
        // DEFAULT_SHOW is used when the map has no entry for the type. The chosen set is cached
        // under showlist.
        Set<String> showList = percreField != null ? percreField.getFieldSet() : PercreFieldUtils.DEFAULT_SHOW;
        getPageCache().put("showlist", SerializationUtils.toJsonString(showList));
        // The attachment panel is shown only for NUMBER_1150_ID, which is also the fallback for
        // unmapped types.
        hiddenAndShow(allFields, showList, HspmCommonConstants.NUMBER_1150_ID.equals(type));
        // For NUMBER_1010_ID both image labels get type-specific prompts and the image
        // placeholders come from the type's mobile URLs.
        if (type == HspmCommonConstants.NUMBER_1010_ID) {
            String imageName =
                    ResManager.loadKDString("请拍摄/上传身份证头像面。", "PercreMobEditPlugin_5", "hr-hspm-formplugin",
                            new Object[0]);
            String resImageName =
                    ResManager.loadKDString("请拍摄/上传身份证国徽面。", "PercreMobEditPlugin_6", "hr-hspm-formplugin",
                            new Object[0]);
            this.showDiffBackImg(imageName, resImageName,
                    percreField != null ? percreField.getMobileFaceUrl() : null,
                    percreField != null ? percreField.getMobileReverseUrl() : null);
        } else if (type == HspmCommonConstants.NUMBER_1150_ID){
            // The fallback type shows attachments instead of images, so the image area is hidden.
            this.getView().setVisible(Boolean.FALSE, IMAGE_AP_ID);
        }else if (percreField != null) {
            String imaLab = null;
            // A type without a reverse placeholder URL is treated as one-sided: the back image box
            // is hidden and the front label asks for the main page.
            if (percreField.getMobileReverseUrl() == null) {
                this.getView().setVisible(Boolean.FALSE, REVERSE_IMAGE);
                imaLab =
                        ResManager.loadKDString("请拍摄/上传证件主页。", "PercreMobEditPlugin_7", "hr-hspm-formplugin",
                                new Object[0]);
            }
            this.showDiffBackImg(imaLab, null, percreField.getMobileFaceUrl(), percreField.getMobileReverseUrl());
        } else {
            // No type and no mapping: both the second row and the image area stay hidden until a
            // type is picked.
            this.getView().setVisible(Boolean.FALSE, SECOND_FIELD_AP, IMAGE_AP_ID);
        }
        // 收集需要忽略字段
        ignoreSet.addAll(allFields.stream().filter(item -> !showList.contains(item)).collect(Collectors.toSet()));
    }

    private void showDiffBackImg(String imgLab, String resImgLab, String imgUrl, String resImgUrl) {
        // An empty label falls back to the generic front or back prompt, so both labels are always
        // rebuilt even when only one is passed.
        if (HRStringUtils.isEmpty(imgLab)) {
            imgLab = ResManager.loadKDString("请拍摄/上传证件正面。",
                    "PercreMobEditPlugin_3", "hr-hspm-formplugin", new Object[0]);
        }
        LabelAp labelAp = ApCreateUtils.createLabelAp("faceimageshowlabel", imgLab);
        this.getView().updateControlMetadata(labelAp.getKey(), labelAp.createControl());
        if (HRStringUtils.isEmpty(resImgLab)) {
            resImgLab = ResManager.loadKDString("请拍摄/上传证件反面。",
                    "PercreMobEditPlugin_4", "hr-hspm-formplugin", new Object[0]);
        }
        LabelAp resLabelAp = ApCreateUtils.createLabelAp("reverseimageshowlabel", resImgLab);
        this.getView().updateControlMetadata(resLabelAp.getKey(), resLabelAp.createControl());
        // The placeholder is replaced only when a URL is given; an empty URL leaves the image
        // control's current metadata untouched.
        if (HRStringUtils.isNotEmpty(imgUrl)) {
            Map<String, Object> map = new HashMap<>(16);
            Map<String, Object> item = new HashMap<>(16);
            map.put("dik", imgUrl);
            item.put("item", map);
            this.getView().updateControlMetadata("faceimage", item);
        }
        if (HRStringUtils.isNotEmpty(resImgUrl)) {
            Map<String, Object> map = new HashMap<>(16);
            Map<String, Object> item = new HashMap<>(16);
            map.put("dik", resImgUrl);
            item.put("item", map);
            this.getView().updateControlMetadata("reverseimage", item);
        }
    }

    /**
     * Control keys are the row prefix plus the field name, for example SECOND_FIELD_AP + "number"
     * gives "containerflex_1number". Shown and hidden keys cannot overlap because the hidden array
     * excludes every shown field.
     */
    private void hiddenAndShow(Set<String> allFields, Set<String> showList, boolean showAttachment) {
        this.getView().setVisible(Boolean.TRUE, showList.stream().map(field -> {
            if (FIRST_FIELD.contains(field)) {
                return FIRST_FIELD_AP + field;
            } else {
                return SECOND_FIELD_AP + field;
            }
        }).toArray(String[]::new));
        String[] hiddenArr =
                allFields.stream().filter(field -> !showList.contains(field)).map(field -> {
                    if (FIRST_FIELD.contains(field)) {
                        return FIRST_FIELD_AP + field;
                    } else {
                        return SECOND_FIELD_AP + field;
                    }
                }).toArray(String[]::new);
        // The attachment panel is toggled through a raw client action instead of the view's
        // setVisible.
        this.visibleAttachment(showAttachment, "attachmentpanelap_std");
        this.getView().setVisible(Boolean.FALSE, hiddenArr);
    }

    /**
     * Queues a setVisible action on the client proxy with the given keys, an empty policy and the
     * visibility flag; it takes effect when the client processes the action list.
     */
    private void visibleAttachment(Boolean value, String... ctlKeys) {
        Map<String, Object> visableMap = new HashMap<>(16);
        visableMap.put("policy", "");
        visableMap.put("visible", value);
        visableMap.put("keys", ctlKeys);
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        proxy.addAction("setVisible", visableMap);
    }

    @Override
    public void click(EventObject evt) {
        // The IS_NOT_ALLOWED_EXE flag is set in the page cache on every click, before the button
        // is checked.
        this.getView().getPageCache().put(IS_NOT_ALLOWED_EXE, "1");
        Control source = (Control) evt.getSource();
        if (BTN_SAVE.equals(source.getKey())) {
            // A pkid parameter means an existing record is being edited; without it the save
            // creates a new one.
            String pkId = (String) this.getView().getFormShowParameter().getCustomParam("pkid");
            if (HRStringUtils.isNotEmpty(pkId)) {
                this.editSave();
            } else {
                this.addSave();
            }
        }
    }

    @Override
    protected Map<String, Object> diffDialogOrForm() {
        Map<String, Object> diffMap = super.diffDialogOrForm();
        // Adds the attachment panel key to the map the parent builds, so it is handled like the
        // parent's entries.
        diffMap.put("attachmentpanelap_std", "attachmentpanelap_std");
        return diffMap;
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        // Runs before click, so a cancel here stops addSave and editSave from running. Checks go
        // in order and the first date failure returns at once.
        if ("btn_save".equals(source.getKey())) {
            Date birthday = getDateIfExist("birthday");
            Date midnight = HspmDateUtils.getMidnight();
            // A date that is not strictly before the value returned by getMidnight is rejected,
            // including a date equal to it.
            if (birthday != null && !birthday.before(midnight)) {
                this.getView().showErrorNotification(ResManager.loadKDString("出生日期应早于当前日期。",
                        "PercreMobEditPlugin_1", "hr-hspm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            Date issueDate = getDateIfExist("issuedate");
            if (issueDate != null && !issueDate.before(midnight)) {
                this.getView().showErrorNotification(ResManager.loadKDString("证件签发日期应早于当前日期。",
                        "PercreMobEditPlugin_2", "hr-hspm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // 校验身份证号以及多版本
            DynamicObject dataEntity = this.getModel().getDataEntity();
            Long typeId = dataEntity.getLong("credentialstype.id");
            String number = dataEntity.getString("number");
            // The identity-card type gets a number format check and a one-card-per-person check.
            // The second check only cancels and does not return, so the uniqueness check below
            // still runs and may show its own message.
            if (HspmCommonConstants.NUMBER_1010_ID.equals(typeId)) {
                if (!PercreFieldUtils.validNumber(number, this.getView())) {
                    evt.setCancel(true);
                    return;
                }
                if (this.isMultiIdCard(typeId)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("证件类型为“中国居民身份证”的证件信息已存在，请勿重复添加。",
                            "PercreDrawPlugin_33", "hr-hspm-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
            }
            // Applies to every type. isPercreNumberRepeat shows its own error message and returns
            // true on a clash.
            if (this.isPercreNumberRepeat(number, typeId)) {
                evt.setCancel(true);
            }
        }
    }

    /**
     * True when the person already has another current-version record of this type. There is no
     * data status filter, so records in any status count. When editing, the record itself is
     * excluded by id.
     */
    private boolean isMultiIdCard(Long typeId) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long personId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("person"));
        String pkId = (String) formShowParameter.getCustomParam("pkid");
        QFilter qFilter =
                new QFilter("person", "=", personId).and(new QFilter("iscurrentversion", "=", "1"))
                        .and("credentialstype", "=", typeId);
        if (HRStringUtils.isNotEmpty(pkId)) {
            qFilter.and(new QFilter("id", "!=", Long.parseLong(pkId)));
        }
        return serviceHelper.count("hrpi_percre", new QFilter[]{qFilter}) > 0;
    }

    private boolean isPercreNumberRepeat(String number, Long typeId) {
        // Empty numbers and missing or non-positive type ids are not checked and count as no
        // repeat.
        if (HRStringUtils.isNotEmpty(number) && typeId != null && typeId > 0L) {
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            String pkId = (String) formShowParameter.getCustomParam("pkid");
            // A new record passes id 0, so no existing record is excluded from the uniqueness
            // check.
            Long percreId = HRStringUtils.isNotEmpty(pkId) ? Long.parseLong(pkId) : 0L;

            Tuple<Boolean, String> checkResult = UniquenessCheckUtil.checkCardNo(percreId, typeId, number, false);
            // item1 false means the number clashes; item2 carries the message shown to the user.
            if (!checkResult.item1) {
                this.getView().showErrorNotification(checkResult.item2);
                return true;
            }
        }
        return false;
    }

    /**
     * Saves a new record. If the person has no active current record, the new one is forced to be
     * major. Otherwise, when it is marked major and no audited field applies to its type, the
     * existing majors are demoted in the same save.
     */
    private void addSave() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long personId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("person"));
        DynamicObject[] info = this.getInfo(personId);
        // Current records with data status -3 are loaded before saving and passed to
        // updateTempData with the save result.
        DynamicObject[] tempInfo = this.getTempInfo(personId);
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        if (isFieldExist(IS_MAJOR)) {
            boolean isMajor = dataEntity.getBoolean(IS_MAJOR);
            if (info.length == 0) {
                dataEntity.set(IS_MAJOR, true);
            } else {
                if (isMajor &&
                        !existsAuditField(dataEntity.getLong("credentialstype.id"), dataEntity)) {
                    this.openMajor(Arrays.asList(info), dynamicObjects);
                }
            }
        }
        Map<String, Object> resultMap =
                this.addAttachData("0", "hrpi_percre", this.getView(), dataEntity, dynamicObjects,
                        false);
        // The record id passed here is 0 because a new record has none yet; the save result map
        // carries the outcome.
        successAfterSave(0l, resultMap, this.getAttachmentKey(), "hrpi_percre");
        PageCacheUtils.updateTempData(tempInfo, resultMap, IS_MAJOR, false, "hrpi_percre",
                this.getView(), serviceHelper);
        this.closeView(this.getView(), resultMap, this.getView().getParentView());
    }

    /**
     * Saves an existing record, reached only when pkid is non-empty, so pkId.equals cannot throw.
     * The person's active records are split into this record (TRUE) and the others (FALSE).
     */
    private void editSave() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long personId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("person"));
        String pkId = (String) formShowParameter.getCustomParam("pkid");
        DynamicObject[] info = this.getInfo(personId);
        DynamicObject[] tempInfo = this.getTempInfo(personId);
        Map<Boolean, List<DynamicObject>> isThisDyList =
                Stream.of(info).collect(Collectors.partitioningBy(dy -> pkId.equals(dy.getString("id"))));
        List<DynamicObject> thisDyList = isThisDyList.get(Boolean.TRUE);
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        // Major handling needs this record among the active current ones; otherwise only the
        // edited record itself is saved.
        if (thisDyList.size() > 0) {
            if (isFieldExist(IS_MAJOR)) {
                DynamicObject currentDbDy = thisDyList.get(0);
                boolean dbMajor = currentDbDy.getBoolean(IS_MAJOR);
                boolean isMajor = dataEntity.getBoolean(IS_MAJOR);
                // When a major record is being demoted, the id chosen earlier by the ismajor
                // change and stored as preMajorId is copied to unableDelete in the home page
                // cache. When it stays major, unableDelete is cleared.
                if (dbMajor && !isMajor) {
                    String id = PageCacheUtils.getHomePageCache(getView()).get("preMajorId");
                    PageCacheUtils.getHomePageCache(getView()).put("unableDelete", id);
                }
                if (dbMajor && isMajor) {
                    PageCacheUtils.getHomePageCache(getView()).remove("unableDelete");
                }
                // Promotion demotes the other major records and demotion promotes another record.
                // Both are skipped when ismajor is under audit, because the change is then not
                // applied to the other records.
                if (isMajor && !dbMajor) {
                    if (!this.getAuditFieldSet().contains(IS_MAJOR)) {
                        this.openMajor(isThisDyList.get(Boolean.FALSE), dynamicObjects);
                    }
                } else if (!isMajor && dbMajor) {
                    if (!this.getAuditFieldSet().contains(IS_MAJOR)) {
                        this.closeMajor(isThisDyList.get(Boolean.FALSE), dynamicObjects);
                    }
                }
            }
        }
        // The edited record is appended after any flag changes to other records, so all of them go
        // into one update call.
        dynamicObjects.add(createCurrentDy("hrpi_percre", this.getView(), null, null));
        Map<String, Object> stringObjectMap =
                this.updateAttachData("hrpi_percre", this.getView(), dynamicObjects, false);
        successAfterSave(0l, stringObjectMap, this.getAttachmentKey(), "hrpi_percre");
        PageCacheUtils.updateTempData(tempInfo, stringObjectMap, IS_MAJOR, false, "hrpi_percre",
                this.getView(), serviceHelper);
        this.closeView(this.getView(), stringObjectMap, this.getView().getParentView());
    }

    private Set<String> getAuditFieldSet() {
        // Reads the audited field names cached by drawMainFlex. The set is empty when no field is
        // audited.
        return SerializationUtils.fromJsonString(getPageCache().get(PERCRE_AUDIT_FIELD), Set.class);
    }

    /**
     * Decides whether adding a major record must skip demoting the others. Types missing from
     * TYPE_FIELD_MAP are remapped to NUMBER_1150_ID, whose entry must then exist.
     */
    private boolean existsAuditField(long type, DynamicObject dataEntity) {
        Set<String> auditFieldSet = this.getAuditFieldSet();
        // 存在的维护中的证件信息字段
        Set<String> allFieldSet =
                SerializationUtils.fromJsonString(getPageCache().get(PERCRE_CONFIG_FIELD), Set.class);
        // 若当前bd_credtype.number不在配置表中,则显示附件
        if (!PercreFieldUtils.TYPE_FIELD_MAP.containsKey(type)) {
            type = HspmCommonConstants.NUMBER_1150_ID;
        }
        // 当前数据性质显示的字段
        Set<String> showFieldSet = PercreFieldUtils.TYPE_FIELD_MAP.get(type).getFieldSet();
        List<String> stringList = Arrays.asList("attachmentpanelap_std", "faceimage", "reverseimage");
        // True when every audited field shown for this type is an attachment or image field with
        // no value. It is also true when no audited field is shown, because allMatch on an empty
        // stream returns true. In both cases nothing audited applies.
        boolean allMatch = auditFieldSet.stream().filter(field -> showFieldSet.contains(field))
                .allMatch(field -> stringList.contains(field) && dataEntity.get(field) == null);
        if (allMatch) {
            return false;
        }
        // Example: audited {number}, shown for the type {number, birthday} and configured
        // {number}. allMatch fails because number is not an image or attachment field, the loop
        // finds number, and true is returned.
        for (String field : auditFieldSet) {
            if (allFieldSet.contains(field) && showFieldSet.contains(field)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Promotes one of the other records to major when the edited record gives it up. Nothing
     * happens when there are no other records.
     */
    private void closeMajor(List<DynamicObject> info, DynamicObjectCollection dynamicObjects) {
        if (CollectionUtils.isEmpty(info)) {
            return;
        }
        DynamicObject otherDy;
        if (info.size() == 1) {
            otherDy = info.get(0);
        } else if (info.size() > 1) {
            // Picks the record with the latest createtime according to dayAfter; the chosen
            // record's major flag is set in memory and a copy is queued.
            otherDy = info.stream().max((dy1, dy2) -> {
                Date dy1Time = dy1.getDate("createtime");
                Date dy2Time = dy2.getDate("createtime");
                if (HRDateTimeUtils.dayAfter(dy1Time, dy2Time)) {
                    return 1;
                }
                return -1;
            }).get();
        } else {
            return;
        }
        otherDy.set(IS_MAJOR, true);
        dynamicObjects.add(this.getNewDynamicObject(otherDy));
        // The collection's element type only exists once something has been added, hence the null
        // check before tagging it with the hrpi_percre extension name.
        if (dynamicObjects.getDynamicObjectType() != null) {
            dynamicObjects.getDynamicObjectType().setExtendName("hrpi_percre");
        }
    }

    private DynamicObject getNewDynamicObject(DynamicObject otherDy) {
        // Copies all properties of the loaded record into a fresh empty hrpi_percre object, and
        // the caller queues that copy for saving.
        DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(otherDy, dynamicObject);
        return dynamicObject;
    }

    private void openMajor(List<DynamicObject> info, DynamicObjectCollection dynamicObjects) {
        // Every other record flagged major is demoted. The flag is also cleared on the loaded
        // object before it is copied.
        info.stream().filter(dy -> (Boolean) dy.get(IS_MAJOR)).forEach(dy -> {
            dy.set(IS_MAJOR, Boolean.FALSE);
            dynamicObjects.add(this.getNewDynamicObject(dy));
        });
        if (dynamicObjects.getDynamicObjectType() != null) {
            dynamicObjects.getDynamicObjectType().setExtendName("hrpi_percre");
        }
    }

    /**
     * Loads the person's current-version records with data status 1; addSave, editSave and
     * afterBindData treat these as the active set.
     */
    private DynamicObject[] getInfo(Long person) {
        QFilter personFilter = new QFilter("person", "=", person);
        QFilter curFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{personFilter, curFilter, statusFilter});
    }

    /**
     * Loads the person's current-version records with data status -3, excluding the record being
     * edited. Without pkid the id is 0, which excludes nothing.
     */
    private DynamicObject[] getTempInfo(Long person) {
        QFilter personFilter = new QFilter("person", "=", person);
        QFilter curFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter statusFilter = new QFilter("datastatus", "=", "-3");
        Object pkId = this.getView().getFormShowParameter().getCustomParam("pkid");
        long id = 0;
        if (pkId != null) {
            id = Long.parseLong(pkId + "");
        }
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{personFilter, curFilter, statusFilter,
                new QFilter("id", "!=", id)});
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String key = args.getProperty().getName();
        // Any field change hides the tips panel and the banner.
        this.getView().setVisible(Boolean.FALSE, PERCRETIPS, "percrebanner");
        Object newValue = args.getChangeSet()[0].getNewValue();
        Object oldValue = args.getChangeSet()[0].getOldValue();
        DataEntityPropertyCollection properties =
                this.getView().getModel().getDataEntity().getDataEntityType().getProperties();
        // Cleared values only matter for the two image fields in edit status, where the deleted
        // file and change tips are recorded. Returning here for every null value lets the cases
        // below cast newValue without null checks.
        if (newValue == null) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            OperationStatus status = formShowParameter.getStatus();
            if (OperationStatus.EDIT.equals(status)) {
                // 编辑状态获取数据状态
                long[] bizChangeFlags = this.getView().getModel().getDataEntity().getDataEntityState()
                        .getBizChangeFlags();
                if ("faceimage".equals(key)) {
                    PercreFieldUtils.setDeletePicFile(this.getView(), newValue, oldValue, "oldfaceimagepathcache");
                    PercreFieldUtils.setFieldChangeTips(this.getView(), properties, "faceimage",
                            bizChangeFlags);
                } else if ("reverseimage".equals(key)) {
                    PercreFieldUtils.setDeletePicFile(this.getView(), newValue, oldValue, "oldreverseimagepathcache");
                    PercreFieldUtils.setFieldChangeTips(this.getView(), properties, "reverseimage",
                            bizChangeFlags);
                }
            }
            return;
        }

        // The type is read from the model before the switch, so the OCR cases use the type already
        // chosen on the form.
        long type = this.getModel().getDataEntity().getLong("credentialstype.id");
        switch (key) {
            case "credentialstype":
                DynamicObject typeDy = (DynamicObject) newValue;
                Long typeId = typeDy.getLong("id");
                // Only a warning here; beforeClick repeats the check and blocks the save.
                if (HspmCommonConstants.NUMBER_1010_ID.equals(typeId) && this.isMultiIdCard(typeId)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("证件类型为“中国居民身份证”的证件信息已存在，请勿重复添加。",
                            "PercreDrawPlugin_33", "hr-hspm-formplugin", new Object[0]));
                }
                // Changing type clears both images and then every other configured field, so
                // values meant for the old type are not saved under the new one.
                if (this.isFieldExist("reverseimage")) {
                    this.getModel().setValue("reverseimage", "");
                }
                if (this.isFieldExist("faceimage")) {
                    this.getModel().setValue("faceimage", "");
                }
                Set<String> igSet = new HashSet<>(16);
                Set<String> allFields =
                        SerializationUtils.fromJsonString(getPageCache().get(PERCRE_CONFIG_FIELD), Set.class);
                // Uses the new type id from the event rather than the model value read above.
                this.setVisibleByType(typeId, igSet, allFields);
                this.getView().getPageCache().put("cacheingore", SerializationUtils.toJsonString(igSet));
                for (String field : allFields) {
                    if (!"credentialstype".equals(field) && this.isFieldExist(field)) {
                        this.getModel().setValue(field, null);
                    }
                }
                //变更控制
                boolean isIdentity = typeDy.getBoolean("isidentity");
                if (isFieldExist("isidentity")) {
                    // The type's isidentity flag is copied to the form as "1" or "0" when that
                    // field exists.
                    this.getModel().setValue("isidentity", isIdentity ? "1" : "0");
                }
                PercreFieldUtils.setInfo(this.getView());
                break;
            case "ismajor":
                // Marking a record major only shows a tip naming the current type; the other
                // records are demoted in addSave or editSave.
                if (Boolean.TRUE.equals(Boolean.parseBoolean(newValue.toString()))) {
                    String typeName = this.getModel().getDataEntity().getString("credentialstype.name");
                    this.getView().showTipNotification(String.format(Locale.ROOT,
                            ResManager.loadKDString("%s将成为新的主证件", "PercreDrawPlugin_32", "hr-hspm-formplugin",
                                    new Object[0]),
                            typeName));
                } else {
                    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                    String pkIdStr = (String) formShowParameter.getCustomParam("pkid");
                    if (HRStringUtils.isNotEmpty(pkIdStr)) {
                        Long pkId = Long.parseLong(pkIdStr);
                        DynamicObject updateDy = serviceHelper.loadSingle(pkId);
                        // Unmarking only matters for a saved record that is major with data status
                        // 1. The person's most recently created other current record is proposed
                        // as the new major and its id is cached as preMajorId for editSave.
                        if (updateDy.getBoolean(IS_MAJOR) && "1".equals(updateDy.getString("datastatus"))) {
                            Long personId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("person"));
                            QFilter qFilter = new QFilter("person", "=", personId).and(
                                    new QFilter("iscurrentversion", "=", "1")).and(
                                    new QFilter("id", "!=", pkId));
                            DynamicObject dy = serviceHelper.queryOne("credentialstype",
                                    new QFilter[]{qFilter}, "createtime desc");
                            if (dy != null) {
                                PageCacheUtils.getHomePageCache(getView()).put("preMajorId", dy.getString("id"));
                                this.getView().showTipNotification(String.format(Locale.ROOT,
                                        ResManager.loadKDString("%s将成为新的主证件", "PercreDrawPlugin_32",
                                                "hr-hspm-formplugin", new Object[0]),
                                        dy.getString("credentialstype.name")));
                            }
                        }
                    }
                }
                break;
            case "faceimage":
                // OCR runs only for a non-empty image on the NUMBER_1010_ID type, when the OCR
                // parameter is on and the OCR license check passes.
                if (HRStringUtils.isNotEmpty((String) newValue) &&
                        HspmCommonConstants.NUMBER_1010_ID.equals(type) &&
                        HpfsParamUtil.isOpenOcr() &&
                        HROcrValidateServiceHelper.checkOcrLicenseGroup()) {
                    this.refreshFieldFromFaceOcr(newValue.toString());
                }
                break;
            case "reverseimage":
                if (HRStringUtils.isNotEmpty((String) newValue) &&
                        HspmCommonConstants.NUMBER_1010_ID.equals(type) &&
                        HpfsParamUtil.isOpenOcr() &&
                        HROcrValidateServiceHelper.checkOcrLicenseGroup()) {
                    this.refreshFieldFromReverseOcr(newValue.toString());
                }
                break;
            case "birthday":
                // Only a warning while typing; beforeClick repeats the same comparison and cancels
                // the save.
                if (!((Date) newValue).before(HspmDateUtils.getMidnight())) {
                    this.getView().showErrorNotification(ResManager.loadKDString("出生日期应早于当前日期。",
                            "PercreMobEditPlugin_1", "hr-hspm-formplugin", new Object[0]));
                }
                break;
            case "issuedate":
                if (!((Date) newValue).before(HspmDateUtils.getMidnight())) {
                    this.getView().showErrorNotification(ResManager.loadKDString("证件签发日期应早于当前日期。",
                            "PercreMobEditPlugin_2", "hr-hspm-formplugin", new Object[0]));
                }
                break;
            case "number":
                DynamicObject dy = this.getModel().getDataEntity();
                // The number is parsed into other fields only when it is not a duplicate, so a
                // clashing number fills nothing.
                if (!this.isPercreNumberRepeat(dy.getString("number"),
                        dy.getLong("credentialstype.id"))) {
                    PercreFieldUtils.parseNumber(dy.getString("number"), this.getView());
                }
                break;
            case "isnofixedterm":
                // Passes false here, whereas afterBindData passes true for the initial binding.
                BusinessUtils.dateChangedAfterSelected(getView(), "isnofixedterm",
                        "expirationdate", false);
                break;
            default:
                break;
        }
    }

    /**
     * 调用OCR用证件主页进行识别并填充字段
     */
    private void refreshFieldFromFaceOcr(String url) {
        // The loading mask is removed in the finally block, so it clears even if the OCR service
        // throws.
        this.getView().showLoading(new LocaleString(
                ResManager.loadKDString("“证件内容智能识别中，请稍候。", "PercreDrawPlugin_41", "hr-hspm-formplugin",
                        new Object[0])));
        try {
            AlgoResultData data = ServiceFactory.getService(IHspmOcrService.class)
                    .distinguishOcrImage(getView().getEntityId(),
                            "OPM-IdCardBack",
                            url);
            // A null result and a non-zero error code are reported separately; only a zero error
            // code fills any field.
            if (data == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("OCR识别失败，无法填充字段。", "PercreDrawPlugin_35", "hr-hspm-formplugin",
                        new Object[0]));
            } else if (data.getErrorCode() != 0) {
                this.getView().showErrorNotification(data.getDescription());
            } else {
                // The generic result payload is turned into the typed result by a JSON round trip.
                IdCardBackResult result = SerializationUtils.fromJsonString(
                        SerializationUtils.toJsonString(data.getData()), IdCardBackResult.class);
                // Each recognized value is written only when its field exists on the form and the
                // value is non-empty, so a partial result fills only what it has.
                if (this.isFieldExist("percardname") && HRStringUtils.isNotEmpty(result.getName())) {
                    this.getModel().setValue("percardname", result.getName());
                }

                if (this.isFieldExist("gender") && HRStringUtils.isNotEmpty(result.getSex())) {
                    HRBaseServiceHelper sexServiceHelper = new HRBaseServiceHelper("hbss_sex");
                    // The recognized sex text must match the name of an enabled record with status
                    // C; no match leaves gender unchanged.
                    QFilter qFilter = new QFilter("name", "=", result.getSex())
                            .and("enable", "=", "1")
                            .and("status", "=", "C");
                    DynamicObject sex = sexServiceHelper.loadDynamicObject(qFilter);
                    if (sex != null) {
                        this.getModel().setValue("gender", sex);
                    }
                }

                if (this.isFieldExist("folk") && HRStringUtils.isNotEmpty(result.getNation())) {
                    HRBaseServiceHelper flokServiceHelper = new HRBaseServiceHelper("hbss_flok");
                    String suffix = ResManager.loadKDString("族", "PercreDrawPlugin_36", "hr-hspm-formplugin",
                            new Object[0]);
                    // The localized suffix is appended to the recognized nation before the lookup,
                    // so a nation value N is matched against the name N followed by that suffix.
                    QFilter qFilter = new QFilter("name", "=", result.getNation() + suffix)
                            .and("enable", "=", "1")
                            .and("status", "=", "C");
                    DynamicObject folk = flokServiceHelper.loadDynamicObject(qFilter);
                    if (folk != null) {
                        this.getModel().setValue("folk", folk);
                    }
                }

                if (this.isFieldExist("birthday") && HRStringUtils.isNotEmpty(result.getBirth())) {
                    Date birthday = null;
                    try {
                        // The birth date must be in yyyy-MM-dd form. A parse failure is logged and
                        // the field is left unchanged.
                        birthday = HspmDateUtils.parseDate(result.getBirth(), "yyyy-MM-dd");
                    } catch (ParseException parseException) {
                        logger.error("parse date error, birthday: {}", result.getBirth(), parseException);
                    }
                    if (birthday != null) {
                        this.getModel().setValue("birthday", birthday);
                    }
                }

                if (this.isFieldExist("idcardaddress") && HRStringUtils.isNotEmpty(result.getAddress())) {
                    this.getModel().setValue("idcardaddress", result.getAddress());
                }

                if (this.isFieldExist("number") && HRStringUtils.isNotEmpty(result.getIdNum())) {
                    this.getModel().setValue("number", result.getIdNum());
                }
            }
        } finally {
            this.getView().hideLoading();
        }
    }

    /**
     * 调用OCR用证件反面进行识别并填充字段
     */
    private void refreshFieldFromReverseOcr(String url) {
        this.getView().showLoading(new LocaleString(
                ResManager.loadKDString("“证件内容智能识别中，请稍候。", "PercreDrawPlugin_41", "hr-hspm-formplugin",
                        new Object[0])));
        try {
            AlgoResultData data = ServiceFactory.getService(IHspmOcrService.class)
                    .distinguishOcrImage(getView().getEntityId(),
                            "OPM-IDCardFront",
                            url);
            if (data == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("OCR识别失败，无法填充字段。", "PercreDrawPlugin_35", "hr-hspm-formplugin",
                        new Object[0]));
            } else if (data.getErrorCode() != 0) {
                this.getView().showErrorNotification(data.getDescription());
            } else {
                IdCardFrontResult result = SerializationUtils.fromJsonString(
                        SerializationUtils.toJsonString(data.getData()), IdCardFrontResult.class);
                // The issuing authority is copied as recognized.
                if (HRStringUtils.isNotEmpty(result.getAuthority()) && this.isFieldExist("issuingauthor")) {
                    this.getModel().setValue("issuingauthor", result.getAuthority());
                }

                boolean isNeedSet =
                        HRStringUtils.isNotEmpty(result.getValidDate()) && (this.isFieldExist(
                                "issuedate") || this.isFieldExist("expirationdate"));
                if (isNeedSet) {
                    // The validity range is split at its first dash. For example,
                    // "2015.01.01-2035.01.01" gives issue "2015.01.01" and expiration
                    // "2035.01.01", both parsed as yyyy.MM.dd. A dash at index 0 or no dash skips
                    // both dates.
                    int sepIndex = result.getValidDate().indexOf('-');
                    if (sepIndex > 0) {
                        Date issueDate = null;
                        Date expirationDate = null;
                        // Both dates share one try block: if the issue date fails, neither is set;
                        // if only the expiration fails, the issue date is still set.
                        try {
                            issueDate = HspmDateUtils.parseDate(result.getValidDate().substring(0, sepIndex),
                                    "yyyy.MM.dd");
                            expirationDate = HspmDateUtils.parseDate(result.getValidDate().substring(sepIndex + 1),
                                    "yyyy.MM.dd");
                        } catch (ParseException parseException) {
                            logger.error("parse date error, validDate: {}", result.getValidDate(), parseException);
                        }

                        if (issueDate != null && this.isFieldExist("issuedate")) {
                            this.getModel().setValue("issuedate", issueDate);
                        }

                        if (expirationDate != null && this.isFieldExist("expirationdate")) {
                            this.getModel().setValue("expirationdate", expirationDate);
                        }
                    }
                }
            }
        } finally {
            this.getView().hideLoading();
        }
    }

    /**
     * 判断字段在当前证件类型下是否隐藏
     */
    protected boolean isFieldHidden(DrawFormFieldDto dto) {
        // Uses the same remapping as setVisibleByType: a non-zero unmapped type becomes
        // NUMBER_1150_ID, while 0 is looked up as is.
        long type = this.getModel().getDataEntity().getLong("credentialstype.id");
        if (type != 0L && !PercreFieldUtils.TYPE_FIELD_MAP.containsKey(type)) {
            type = HspmCommonConstants.NUMBER_1150_ID;
        }
        // Under the fallback type, attachment fields are never hidden, even if the type's field
        // set leaves them out.
        if (HspmCommonConstants.NUMBER_1150_ID.equals(type) && dto.getClassSimpleName().equals(ATTACHMENT_PROP)) {
            return false;
        }
        PercreField percreField = PercreFieldUtils.TYPE_FIELD_MAP.get(type);
        // Any field not in the type's show set, or in DEFAULT_SHOW when there is no entry, is
        // reported hidden.
        Set<String> showList = percreField != null ? percreField.getFieldSet() : PercreFieldUtils.DEFAULT_SHOW;
        if (!showList.contains(dto.getField())) {
            return true;
        }
        return false;
    }

    /**
     * 使用证件类型重命名字段
     */
    protected Map<String, String> getRenameFields() {
        long type = this.getModel().getDataEntity().getLong("credentialstype.id");
        Map<String, String> hashMap = new HashMap<>(16);
        // Every type other than NUMBER_1010_ID and NUMBER_1050_ID, including no type (0), shows
        // the front image under the main-page label.
        if (!HspmCommonConstants.NUMBER_1010_ID.equals(type) && !HspmCommonConstants.NUMBER_1050_ID.equals(type)) {
            hashMap.put("faceimage",
                    ResManager.loadKDString("证件主页", "PercreMobEditPlugin_8", "hr-hspm-formplugin", new Object[0]));
        }
        return hashMap;
    }

    private void setDefaultTips(FlexPanelAp flexPanelAp) {
        // Placeholder panel keyed PERCRETIPS, holding an image and a prompt to pick a certificate
        // type, placed 10% below the item above it.
        FlexPanelAp flexAp = new FlexPanelAp();
        flexAp.setKey(PERCRETIPS);
        String typeName = ResManager.loadKDString("图片提示", "PercreDrawPlugin_9", "hr-hspm-formplugin",
                new Object[0]);
        flexAp.setName(new LocaleString(typeName));
        flexAp.setAlignContent("center");
        flexAp.setJustifyContent("center");
        flexAp.setDirection("column");
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("10%");
        style.setMargin(margin);
        flexAp.setStyle(style);

        ImageAp imageAp = new ImageAp();
        imageAp.setKey("imageap");
        imageAp.setImageKey(
                "images/pc/emotion/hr_zwzzlx_280_160.png");
        imageAp.setWidth(new LocaleString("280px"));
        imageAp.setHeight(new LocaleString("160px"));
        imageAp.setAlignSelf("center");
        flexAp.getItems().add(imageAp);

        LabelAp labelAp = new LabelAp();
        labelAp.setKey("label_tip");
        labelAp.setId("label_tip");
        labelAp.setAlignSelf("center");
        labelAp.setName(new LocaleString(
                ResManager.loadKDString("请选择您要新增的证件类型。", "PercreDrawPlugin_1",
                        "hr-hspm-formplugin", new Object[0])));
        flexAp.getItems().add(labelAp);
        flexPanelAp.getItems().add(flexAp);
    }

    protected Set<String> shouldNotIgnoreField() {
        // Returns a new set containing only isidentity, the field that the credentialstype change
        // fills from the chosen type.
        Set<String> set = new HashSet<>();
        set.add("isidentity");
        return set;
    }
}
