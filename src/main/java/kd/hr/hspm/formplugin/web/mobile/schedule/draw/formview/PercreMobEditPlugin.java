/*
 * Drives a mobile edit form for a person's credential records stored in hrpi_percre. It lays out
 * the configured fields, shows or hides them by credential type, validates input, fills fields
 * from OCR, and saves while keeping the major-credential flag consistent across the person's
 * records. drawMainFlex runs during layout and writes the configured and audited field sets to the
 * page cache; afterBindData, propertyChanged and the save path read those entries back, so layout
 * must happen before binding. The cus_status custom parameter picks add, edit or view mode, and a
 * non-empty pkid parameter marks an existing record throughout. A save passes beforeClick
 * validation, then click, which calls addSave or editSave; both may also queue other records of
 * the same person with a flipped major flag.
 */
package kd.hr.hspm.formplugin.web.mobile.schedule.draw.formview;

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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QCP;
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
import kd.sdk.hr.hspm.common.constants.HspmCommonConstants;
import kd.sdk.hr.hspm.common.dto.DrawFormFieldDto;
import kd.sdk.hr.hspm.common.entity.PercreField;
import kd.sdk.hr.hspm.common.enums.ClientTypeEnum;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.sdk.hr.hspm.common.utils.CommonUtil;
import kd.sdk.hr.hspm.common.utils.HspmDateUtils;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;
import kd.hr.hspm.formplugin.web.mobile.absbase.AbstractMobileFormDrawEdit;
import kd.hr.hspm.formplugin.web.schedule.utils.ApCreateUtils;
import kd.hr.hspm.formplugin.web.schedule.service.FieldContainerViewService;

public class PercreMobEditPlugin extends AbstractMobileFormDrawEdit {

    private static final Log logger = LogFactory.getLog(PercreMobEditPlugin.class);
    /**
     * 动态切换证件图片
     */
    private static final Set<String> IMAGE_FIELD = Collections.unmodifiableSet(Sets.newHashSet(
            "faceimage", "reverseimage"
    ));

    /**
     * The two fields always drawn in the first container (FIRST_FIELD_AP); every other non-image,
     * non-attachment field goes to the second one.
     */
    private static final Set<String> FIRST_FIELD = Collections.unmodifiableSet(Sets.newHashSet(
            "credentialstype", "ismajor"
    ));

    /**
     * Page-cache key holding the JSON set of every field configured for the form, written by
     * drawMainFlex.
     */
    private static final String PERCRE_CONFIG_FIELD = "percreConfigField";

    /**
     * Page-cache key holding the JSON subset of configured fields flagged as audited, written by
     * drawMainFlex and read through getAuditFieldSet.
     */
    private static final String PERCRE_AUDIT_FIELD = "percreAuditField";

    /**
     * Container keys double as prefixes: a field's control key is the container key followed by
     * the field name, as built in hiddenAndShow.
     */
    private static final String FIRST_FIELD_AP = "containerflex_0";
    private static final String SECOND_FIELD_AP = "containerflex_1";

    private static final String IMAGE_AP_ID = "containerflex_image";

    private static final String ATTACH_AP_ID = "containerflex_attach";

    private static final String IS_MAJOR = "ismajor";

    /**
     * Control key of the reverse-image block, hidden separately when a credential type has no
     * reverse side.
     */
    private static final String REVERSE_IMAGE = "reverseimagebigpic";

    /**
     * Entity service bound to hrpi_percre; every query, load, count and new empty object in this
     * class goes through it.
     */
    private static final String PERCRE_TYPE_NUMBER = "credentialstype.number";

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_percre");

    /**
     * Static, so one instance is shared by every plugin instance.
     */
    private static final FieldContainerViewService fieldContainerViewService = new FieldContainerViewService();


    /**
     * Sets the view status from cus_status before data is bound: cus_edit gives EDIT with the type
     * locked, cus_addnew gives ADDNEW, and any other value, including a missing one, gives VIEW.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String status = (String) formShowParameter.getCustomParam("cus_status");
        if ("cus_edit".equals(status)) {
            getView().setStatus(OperationStatus.EDIT);
            // 修改时不可修改证件类型
            getView().setEnable(false, "credentialstype");
        } else if ("cus_addnew".equals(status)) {
            getView().setStatus(OperationStatus.ADDNEW);
            // A new record has nothing to load, so the database read, attachment load and
            // dirty-flag reset below are skipped.
            return;
        } else {
            getView().setStatus(OperationStatus.VIEW);
        }

        setValueFromDb(getView().getFormShowParameter(), "hrpi_percre", null);
        setAttachment("hrpi_percre", getAttachmentKey());
        // Loading values and attachments marks the model dirty, so the flag is reset to keep an
        // untouched form from counting as changed.
        getModel().setDataChanged(false);
    }


    /**
     * Outside view mode, caps birthday and issue date at the current date on the client picker;
     * fields absent from the layout are skipped.
     */
    protected void dataFieldInputLimit() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String status = (String) formShowParameter.getCustomParam("cus_status");
        if ("cus_view".equals(status)) {
            return;
        }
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
     * Only the first group is drawn. Its fields are split into four containers added in this
     * order: the first fields, the image block, the attachment block and the remaining fields.
     */
    @Override
    protected void drawMainFlex(List<Map<String, Object>> groups, FlexPanelAp flexPanelAp, String groupNumber) {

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
        // These cache entries must exist before afterBindData, existsAuditField and the save path
        // read them back.
        getPageCache().put(PERCRE_CONFIG_FIELD, SerializationUtils.toJsonString(fieldSet));
        getPageCache().put(PERCRE_AUDIT_FIELD, SerializationUtils.toJsonString(auditFieldSet));
        // The tips label is shown as soon as at least one configured field is audited.
        if (isAudit) {
            getView().setVisible(Boolean.TRUE, new String[]{"tipslabelap"});
        }
        drawFormTitleFlex(0, groups, flexPanelAp, false);

        List<DrawFormFieldDto> firstFieldList = new ArrayList<>(FIRST_FIELD.size());
        List<DrawFormFieldDto> attachList = new ArrayList<>(1);
        List<DrawFormFieldDto> imageList = new ArrayList<>(IMAGE_FIELD.size());
        List<DrawFormFieldDto> secondFieldList = new ArrayList<>(list.size());

        list.forEach(fieldDto -> {
            if (FIRST_FIELD.contains(fieldDto.getField())) {
                firstFieldList.add(fieldDto);
            } else if (IMAGE_FIELD.contains(fieldDto.getField())) {
                // Image fields get a fixed size before drawImageFlex draws them.
                fieldDto.setWidth("295px");
                fieldDto.setHeight("160px");
                imageList.add(fieldDto);
            } else if("attachmentpanelap_std".equals(fieldDto.getField())){
                // The attachment panel is relabelled with the localized attachment caption used
                // elsewhere in this class.
                fieldDto.setName(ResManager.loadKDString("附件", "PercreDrawPlugin_8", "hr-hspm-formplugin", new Object[0]));
                attachList.add(fieldDto);
            } else {
                secondFieldList.add(fieldDto);
            }
        });

        // 当前分录数据
        DynamicObject[] currentEntry = CommonUtil.getCurrentEntry(this.getView());
        // 当前数据ID
        Long dataId = getDataId(list.get(0).getOrigPageId(), null);

        // 布局第一个flexAp
        FlexPanelAp firstFieldAp = getGroupAp(firstFieldList,
                (String) groups.get(0).get("gname"), groupNumber, 0L, getDataId(list.get(0).getOrigPageId(), null), currentEntry);
        // The bottom margin is blanked so the first container sits directly against the image and
        // attachment blocks below it.
        firstFieldAp.getStyle().getMargin().setBottom("");
        flexPanelAp.getItems().add(firstFieldAp);

        // 布局图片flexAp
        if (imageList.size() > 0) {
            flexPanelAp.getItems().add(drawImageFlex(imageList, dataId, groupNumber, currentEntry));
        }
        // 布局附件flexAp
        if (attachList.size() > 0) {
            flexPanelAp.getItems().add(drawAttachFlex(attachList));
        }
        // 布局第二个flexAp
        FlexPanelAp secondFieldAp = getGroupAp(secondFieldList,
                (String) groups.get(0).get("gname"), groupNumber, 1L, getDataId(list.get(0)
                .getOrigPageId(), null), currentEntry);
        // Blanked for the same reason as the first container's margin.
        secondFieldAp.getStyle().getMargin().setBottom("");
        flexPanelAp.getItems().add(secondFieldAp);
    }


    /**
     * Builds the image container through the shared view service, passing diffMap, the current
     * entry rows and the record id, then centres its children in one white column with 12px top
     * padding.
     */
    private FlexPanelAp drawImageFlex(List<DrawFormFieldDto> imageList, Long dataId, String groupNumber, DynamicObject[] currentEntry) {
        String typeName = ResManager.loadKDString("附件", "PercreDrawPlugin_8", "hr-hspm-formplugin", new Object[0]);
        FlexPanelAp flexPanelAp = fieldContainerViewService.redrawAdconApForPic(currentEntry, imageList, IMAGE_AP_ID,
                typeName, "perattach", diffMap, this.getView(), null, dataId, groupNumber);
        flexPanelAp.setDirection("column");
        flexPanelAp.setJustifyContent("center");
        flexPanelAp.setAlignContent("center");
        flexPanelAp.setAlignItems("center");
        flexPanelAp.setBackColor("#FFFFFF");
        // A new Style replaces whatever style the service set, so only the empty margin and the
        // top padding remain.
        Style style = new Style();
        Margin margin = new Margin();
        Padding padding = new Padding();
        padding.setTop("12px");
        style.setMargin(margin);
        style.setPadding(padding);
        flexPanelAp.setStyle(style);
        return flexPanelAp;
    }

    /**
     * Builds a full-width white column holding one attachment control per configured attachment
     * field, each drawn for the employee mobile client type.
     */
    private FlexPanelAp drawAttachFlex(List<DrawFormFieldDto> attachList) {
        String typeName = ResManager.loadKDString("附件", "PercreDrawPlugin_8", "hr-hspm-formplugin", new Object[0]);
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
            flexPanelAp.getItems().add(fieldContainerViewService.drawAttachmentAp(attach,
                    ClientTypeEnum.EMPLOYEE_MOBILE.getCode()));
        }
        return flexPanelAp;
    }


    /**
     * 赋值和布局之后进行的控制
     *
     * @param eventObject
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        // This flag mirrors whether the no-fixed-term field is audited; it is removed when the
        // field is not, so a stale value from an earlier pass is not left behind.
        if (getAuditFieldSet().contains("isnofixedterm")) {
            this.getView().getPageCache().put("isnofixedterm_audit", "1");
        } else {
            this.getView().getPageCache().remove("isnofixedterm_audit");
        }

        // 仅有一条证件且为当前证件时，主证件不可修改
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String pkId = (String) formShowParameter.getCustomParam("pkid");
        if (HRStringUtils.isNotEmpty(pkId)) {
            Long person = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("person"));
            DynamicObject[] info = getInfo(person);
            if (info.length == 1 && pkId.equals(info[0].getString("id"))) {
                getView().setEnable(Boolean.FALSE, IS_MAJOR);
            }
        }
        // The type id is 0 when no type is chosen; setVisibleByType then treats it as having no
        // field configuration.
        long type = getModel().getDataEntity().getLong("credentialstype.id");
        Set<String> igSet = new HashSet<>(16);
        Set<String> allFields = SerializationUtils.fromJsonString(getPageCache().get(PERCRE_CONFIG_FIELD), Set.class);
        // 按证件类型显隐字段，不显示的字段放到该集合中
        setVisibleByType(type, igSet, allFields);
        // The last argument is true while binding and false in propertyChanged, the only
        // difference between the two calls.
        BusinessUtils.dateChangedAfterSelected(getView(), "isnofixedterm", "expirationdate", true);
        // Fields hidden for the current type are cached under cacheingore; shouldNotIgnoreField
        // keeps isidentity out of that handling.
        getView().getPageCache().put("cacheingore", SerializationUtils.toJsonString(igSet));
        setAttachment("hrpi_percre", getAttachmentKey());
        getModel().setDataChanged(false);
        // The base handler runs last, after visibility and attachments are settled.
        super.afterBindData(eventObject);
    }


    /**
     * Shows or hides fields and image areas for a credential type and adds to ignoreSet every
     * configured field the type does not show.
     */
    private void setVisibleByType(long type, Set<String> ignoreSet, Set<String> allFields) {
        // 未配置的证件类型按其他证件处理
        if (type != 0 && !PercreFieldUtils.TYPE_FIELD_MAP.containsKey(type)) {
            type = HspmCommonConstants.NUMBER_1150_ID;
        }

        // All three areas are first made visible so the branches below only need to hide, and a
        // type change never leaves an area hidden from an earlier type.
        getView().setVisible(Boolean.TRUE, SECOND_FIELD_AP, IMAGE_AP_ID, REVERSE_IMAGE);
        // 系统字段初始化
        PercreField percreField = PercreFieldUtils.TYPE_FIELD_MAP.get(type);
        // Unconfigured types use DEFAULT_SHOW; for type 0 this also sends the else branch below to
        // hide the second container and the image area.
        Set<String> showList = percreField != null ? percreField.getFieldSet() : PercreFieldUtils.DEFAULT_SHOW;
        getPageCache().put("showlist", SerializationUtils.toJsonString(allFields));
        // The attachment panel is shown only for the other-credentials type, matching
        // isFieldHidden.
        hiddenAndShow(allFields, showList, HspmCommonConstants.NUMBER_1150_ID.equals(type));
        if (type == HspmCommonConstants.NUMBER_1010_ID.longValue()) {
            // 如果是身份证，正反面显示，文本为请拍摄/上传身份证正面、反面
            String imageName = ResManager.loadKDString("请拍摄/上传身份证头像面。", "PercreMobEditPlugin_5", "hr-hspm-formplugin", new Object[0]);
            String resImageName = ResManager.loadKDString("请拍摄/上传身份证国徽面。", "PercreMobEditPlugin_6", "hr-hspm-formplugin", new Object[0]);
            showDiffBackImg(imageName, resImageName, percreField != null ? percreField.getMobileFaceUrl() : null, percreField != null ? percreField.getMobileReverseUrl() : null);
        } else if (type == HspmCommonConstants.NUMBER_1150_ID.longValue()) {
            // 其它证件隐藏图片区域
            getView().setVisible(Boolean.FALSE, IMAGE_AP_ID);
        } else {
            // A configured type keeps its images; a type missing from the map, such as 0, hides
            // the second container and the image area.
            if (percreField != null) {
                String imaLab = null;
                // 如果没有url 也就是没有reverseImage字段，那就隐藏，并将label更改为主页
                if (percreField.getMobileReverseUrl() == null) {
                    getView().setVisible(Boolean.FALSE, REVERSE_IMAGE);
                    imaLab = ResManager.loadKDString("请拍摄/上传证件主页。", "PercreMobEditPlugin_7", "hr-hspm-formplugin", new Object[0]);
                }
                showDiffBackImg(imaLab, null, percreField.getMobileFaceUrl(), percreField.getMobileReverseUrl());
            } else {
                getView().setVisible(Boolean.FALSE, SECOND_FIELD_AP, IMAGE_AP_ID);
            }
        }
        // Example: if allFields holds number, birthday and folk and the type shows only number,
        // then birthday and folk are added to ignoreSet.
        ignoreSet.addAll(allFields.stream().filter(item -> !showList.contains(item)).collect(Collectors.toSet()));
    }

    /**
     * Rebuilds both image labels and, when URLs are given, the background of each image control; a
     * null or empty label falls back to the generic front or back prompt.
     */
    private void showDiffBackImg(String imgLab, String resImgLab, String imgUrl, String resImgUrl) {
        if (HRStringUtils.isEmpty(imgLab)) {
            imgLab = ResManager.loadKDString("请拍摄/上传证件正面。", "PercreMobEditPlugin_3", "hr-hspm-formplugin", new Object[0]);
        }
        // Labels are replaced by pushing fresh control metadata, since the text changes with the
        // type after the form is drawn.
        LabelAp labelAp = ApCreateUtils.createLabelAp("faceimageshowlabel", imgLab);
        getView().updateControlMetadata(labelAp.getKey(), labelAp.createControl());
        if (HRStringUtils.isEmpty(resImgLab)) {
            resImgLab = ResManager.loadKDString("请拍摄/上传证件反面。", "PercreMobEditPlugin_4", "hr-hspm-formplugin", new Object[0]);
        }
        LabelAp resLabelAp = ApCreateUtils.createLabelAp("reverseimageshowlabel", resImgLab);
        getView().updateControlMetadata(resLabelAp.getKey(), resLabelAp.createControl());
        if (HRStringUtils.isNotEmpty(imgUrl)) {
            // 如果照片url不为空，那就设置背景图
            Map<String, Object> map = new HashMap<>(16);
            Map<String, Object> item = new HashMap<>(16);
            map.put("dik", imgUrl);
            item.put("item", map);
            getView().updateControlMetadata("faceimage", item);
        }
        if (HRStringUtils.isNotEmpty(resImgUrl)) {
            // 如果照片url不为空，那就设置背景图
            Map<String, Object> map = new HashMap<>(16);
            Map<String, Object> item = new HashMap<>(16);
            map.put("dik", resImgUrl);
            item.put("item", map);
            getView().updateControlMetadata("reverseimage", item);
        }
    }

    /**
     * Builds control keys by prefixing each field with its container key: ismajor becomes
     * containerflex_0ismajor and number becomes containerflex_1number.
     */
    private void hiddenAndShow(Set<String> allFields, Set<String> showList, boolean showAttachment) {
        // 第二个ap前缀
        String twoField = SECOND_FIELD_AP;
        // 显示字段
        getView().setVisible(Boolean.TRUE, showList.stream()
                .map(field -> (FIRST_FIELD.contains(field) ? FIRST_FIELD_AP : twoField) + field)
                .toArray(String[]::new));

        // 获取隐藏的字段
        String[] hiddenArr = allFields.stream().filter(field -> !showList.contains(field))
                .map(field -> (FIRST_FIELD.contains(field) ? FIRST_FIELD_AP : twoField) + field)
                .toArray(String[]::new);
        // 附件控件操作
        visibleAttachment(showAttachment, "attachmentpanelap_std");
        // 隐藏字段
        getView().setVisible(Boolean.FALSE, hiddenArr);
    }

    /**
     * 通过客户端指令设置附件控件的可见性
     *
     * @param value 是否可见
     * @param ctlKeys 控件标识
     */
    private void visibleAttachment(Boolean value, String... ctlKeys) {
        // Sends a raw setVisible action to the client instead of going through view.setVisible;
        // the policy entry is sent blank.
        Map<String, Object> visableMap = new HashMap<>(16);
        visableMap.put("policy", "");
        visableMap.put("visible", value);
        visableMap.put("keys", ctlKeys);
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        proxy.addAction("setVisible", visableMap);
    }

    /**
     * Blocks deleting the major credential before the base class handles the click, then, after
     * it, switches to edit mode or routes a save to addSave or editSave.
     */
    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String pkId = (String) getView().getFormShowParameter().getCustomParam("pkid");
        if (BTN_DELETE.equals(source.getKey())) {
            // 主证件则提示并终止操作
            DynamicObject dy = serviceHelper.queryOne("ismajor,datastatus", Long.valueOf(pkId));
            boolean isHighestDegree = dy.getBoolean(IS_MAJOR);
            // Records whose datastatus is -3 are exempt, so only a major record in any other state
            // is protected.
            if (isHighestDegree && !"-3".equals(dy.getString("datastatus"))) {
                // 非审批中的数据
                getView().showErrorNotification(ResManager.loadKDString("主证件不可删除。", "PercreCardPlugin_1", "hr-hspm-formplugin", new Object[0]));
                // Returning here keeps super.click from running the delete.
                return;
            }
        }
        super.click(evt);

        // 证件卡片点击 "修改" 后刷新form
        if ("btn_edit".equals(source.getKey())) {
            // The refresh reruns beforeBindData, which reads cus_status, so the parameter must be
            // updated before the refresh for the form to reopen in edit mode.
            getView().setStatus(OperationStatus.EDIT);
            getView().getFormShowParameter().setCustomParam("cus_status", "cus_edit");
            // 刷新 form
            getView().invokeOperation("refresh");
        } else if ("btn_save".equals(source.getKey())) {
            // A non-empty pkid means an existing record; otherwise the form is saving a new one.
            if (HRStringUtils.isNotEmpty(pkId)) {
                editSave();
            } else {
                addSave();
            }
        }
    }


    /**
     * Adds the standard attachment panel to the base class map so it is handled like the other
     * entries there.
     */
    @Override
    protected Map<String, Object> diffDialogOrForm() {
        Map<String, Object> diffMap = super.diffDialogOrForm();
        diffMap.put("attachmentpanelap_std", "attachmentpanelap_std");
        return diffMap;
    }


    public void remove(UploadEvent evt) {
        defaultRemoveAttachment(evt);
    }

    public void upload(UploadEvent evt) {
        defaultUploadAttachment(evt);
    }

    /**
     * Validates dates, the ID-card number, the single-ID-card rule and number uniqueness before a
     * save; any failure cancels the click so click never reaches the save.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        if ("btn_save".equals(source.getKey())) {

            // Dates must be strictly before HspmDateUtils.getMidnight(); a value equal to or after
            // it is rejected.
            Date birthday = getDateIfExist("birthday");
            Date midnight = HspmDateUtils.getMidnight();
            if (birthday != null && !birthday.before(midnight)) {
                getView().showErrorNotification(ResManager.loadKDString("出生日期应早于当前日期。", "PercreMobEditPlugin_1", "hr-hspm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            Date issueDate = getDateIfExist("issuedate");
            if (issueDate != null && !issueDate.before(midnight)) {
                getView().showErrorNotification(ResManager.loadKDString("证件签发日期应早于当前日期。", "PercreMobEditPlugin_2", "hr-hspm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObject dataEntity = getModel().getDataEntity();
            Long typeId = dataEntity.getLong("credentialstype.id");
            String number = null;
            // number is read only when the entity has that property, so it stays null for layouts
            // without it and the checks that need it are skipped.
            if (dataEntity.getDataEntityType().getProperties().containsKey("number")) {
                number = dataEntity.getString("number");
            }

            if (HspmCommonConstants.NUMBER_1010_ID.equals(typeId)) {
                if (number != null && !PercreFieldUtils.validNumber(number, getView())) {
                    evt.setCancel(true);
                    return;
                }
                // 中国居民身份证判断是否多条
                if (isMultiIdCard(typeId)) {
                    getView().showErrorNotification(ResManager.loadKDString("证件类型为“中国居民身份证”的证件信息已存在，请勿重复添加。",
                            "PercreDrawPlugin_33", "hr-hspm-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
            }

            // Runs for every type; isPercreNumberRepeat shows its own message, so only
            // cancellation is needed here.
            if (isPercreNumberRepeat(number, typeId)) {
                getView().showErrorNotification(ResManager.loadKDString("证件信息重复，请修改。", "PercreDrawPlugin_34", "hr-hspm-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }

    }

    /**
     * 判断当前人员是否已存在其它该类型的证件
     * @param typeId 证件类型
     * @return true 已存在
     */
    private boolean isMultiIdCard(Long typeId) {
        // Counts the person's current-version records of this type; when editing, the record
        // itself is excluded so saving an existing ID card does not count as a duplicate.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long personId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("person"));
        String pkId = (String) formShowParameter.getCustomParam("pkid");
        QFilter qFilter = new QFilter("person", QCP.equals, personId)
                .and(new QFilter("iscurrentversion", QCP.equals, "1"))
                .and("credentialstype", QCP.equals, typeId);

        if (HRStringUtils.isNotEmpty(pkId)) {
            qFilter.and(new QFilter("id", QCP.not_equals, Long.parseLong(pkId)));
        }
        return serviceHelper.count("hrpi_percre", new QFilter[]{qFilter}) > 0;
    }

    /**
     * Returns true and shows the service's message when UniquenessCheckUtil reports a clash; an
     * empty number or a null or non-positive type skips the check and returns false.
     */
    private boolean isPercreNumberRepeat(String number, Long typeId) {
        if (HRStringUtils.isNotEmpty(number) && typeId != null && typeId > 0) {
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            String pkId = (String) formShowParameter.getCustomParam("pkid");
            // A new record is passed with id 0L.
            Long percreId = HRStringUtils.isNotEmpty(pkId) ? Long.parseLong(pkId) : 0L;
            Tuple<Boolean, String> checkResult = UniquenessCheckUtil.checkCardNo(percreId, typeId, number, false);
            if (!checkResult.item1) {
                getView().showErrorNotification(checkResult.item2);
                return true;
            }
        }
        return false;
    }

    /**
     * 保存 分3种情况。
     * <p>
     * 1. 无主证 加证件就默认为第一证件
     * <p>
     * 2. 第一证件改成第二证件 从第二证中选出一条改成第一证件
     * <p>
     * 3. 第二证件改成第一证件。之前第一证件改成第二证件
     */

    private void addSave() {
        // info holds the person's active records (datastatus 1); tempInfo holds records with
        // datastatus -3, passed to PageCacheUtils after the save.
        DynamicObject dataEntity = getModel().getDataEntity();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long personId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("person"));
        DynamicObject[] info = getInfo(personId);
        DynamicObject[] tempInfo = getTempInfo(personId);

        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        // Major handling applies only when the ismajor field is on the form.
        if (isFieldExist(IS_MAJOR)) {
            boolean isMajor = dataEntity.getBoolean(IS_MAJOR);
            // With no active records, the new one is forced to be major whatever the user chose.
            if (info.length == 0) {
                dataEntity.set(IS_MAJOR, true);
            } else if (isMajor && !existsAuditField(dataEntity.getLong("credentialstype.id"), dataEntity)) {
                openMajor(Arrays.asList(info), dynamicObjects);
            }

        }
        // The "0" and the 0L below stand for the record id of a record not yet saved.
        Map<String, Object> resultMap = addAttachData("0", "hrpi_percre", getView(), dataEntity, dynamicObjects, false);
        successAfterSave(0L, resultMap, getAttachmentKey(), "hrpi_percre");

        PageCacheUtils.updateTempData(tempInfo, resultMap, IS_MAJOR, false, "hrpi_percre", getView(), serviceHelper);
        // Closes the form and hands the save result to the parent view.
        closeView(getView(), resultMap, getView().getParentView());
    }

    private void editSave() {
        DynamicObject dataEntity = getModel().getDataEntity();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long personId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("person"));
        String pkId = (String) formShowParameter.getCustomParam("pkid");
        DynamicObject[] info = getInfo(personId);
        DynamicObject[] tempInfo = getTempInfo(personId);

        // Partitions the active records into this record (TRUE) and the others (FALSE); if the
        // record is not active, the TRUE list is empty and no major flags change.
        Map<Boolean, List<DynamicObject>> isThisDyList = Stream.of(info).collect(Collectors.partitioningBy(dy -> pkId.equals(dy.getString("id"))));
        List<DynamicObject> thisDyList = isThisDyList.get(Boolean.TRUE);

        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        if (thisDyList.size() > 0) {
            if (dataEntity.getDataEntityType().getProperties().containsKey(IS_MAJOR)) {
                DynamicObject currentDbDy = thisDyList.get(0);
                boolean dbMajor = currentDbDy.getBoolean(IS_MAJOR);
                boolean isMajor = dataEntity.getBoolean(IS_MAJOR);
                if (dbMajor && !isMajor) {
                    // preMajorId is put into the home-page cache by propertyChanged when ismajor
                    // is unchecked; it is copied to unableDelete when the record loses major
                    // status.
                    String id = PageCacheUtils.getHomePageCache(getView()).get("preMajorId");
                    PageCacheUtils.getHomePageCache(getView()).put("unableDelete", id);
                }
                // Staying major clears any earlier unableDelete mark.
                if (dbMajor && isMajor) {
                    PageCacheUtils.getHomePageCache(getView()).remove("unableDelete");
                }
                // A new major demotes the other majors; losing major promotes one other record
                // through closeMajor. Both are skipped when ismajor itself is audited.
                if (isMajor && !dbMajor) {
                    if (!getAuditFieldSet().contains(IS_MAJOR)) {
                        // 当前证件改为主证件，其它主证件改为次证件
                        openMajor(isThisDyList.get(Boolean.FALSE), dynamicObjects);
                    }
                } else if (!isMajor && dbMajor) {
                    if (!getAuditFieldSet().contains(IS_MAJOR)) {
                        closeMajor(isThisDyList.get(Boolean.FALSE), dynamicObjects);
                    }
                }
            }

        }

        // The current record is added after the other records being changed, and all of them are
        // written in one updateAttachData call.
        dynamicObjects.add(createCurrentDy("hrpi_percre", getView(), null, null));
        Map<String, Object> stringObjectMap = updateAttachData("hrpi_percre", getView(), dynamicObjects, false);
        successAfterSave(0L, stringObjectMap, getAttachmentKey(), "hrpi_percre");
        PageCacheUtils.updateTempData(tempInfo, stringObjectMap, IS_MAJOR, false, "hrpi_percre", getView(), serviceHelper);
        closeView(getView(), stringObjectMap, getView().getParentView());
    }

    /**
     * Reads back the audited field set written by drawMainFlex; the entry must already be cached.
     */
    private Set<String> getAuditFieldSet() {
        return SerializationUtils.fromJsonString(getPageCache().get(PERCRE_AUDIT_FIELD), Set.class);
    }


    /**
     * Returns false when every audited field shown for the type is an image or attachment field
     * with no value, or when no audited field is shown; otherwise true when an audited field is
     * both configured and shown.
     */
    private boolean existsAuditField(long type, DynamicObject dataEntity) {
        Set<String> auditFieldSet = getAuditFieldSet();
        Set<String> allFieldSet = SerializationUtils.fromJsonString(getPageCache().get(PERCRE_CONFIG_FIELD), Set.class);
        if (!PercreFieldUtils.TYPE_FIELD_MAP.containsKey(type)) {
            type = HspmCommonConstants.NUMBER_1150_ID;
        }
        Set<String> showFieldSet = PercreFieldUtils.TYPE_FIELD_MAP.get(type).getFieldSet();
        List<String> stringList = Arrays.asList("attachmentpanelap_std", "faceimage", "reverseimage");
        // Example: audit set {faceimage}, the type shows faceimage and the entity has none, so
        // allMatch is true and false is returned. With audit set {number} shown and configured,
        // allMatch is false and the loop returns true.
        boolean allMatch = auditFieldSet.stream().filter(auditField -> showFieldSet.contains(auditField))
                .allMatch(auditField -> stringList.contains(auditField) && dataEntity.get(auditField) == null);
        if (allMatch) {
            return false;
        }

        for (String field : auditFieldSet) {
            if (allFieldSet.contains(field) && showFieldSet.contains(field)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Promotes one of the other records to major: the only one, or among several the one ranked
     * highest by createtime using HRDateTimeUtils.dayAfter.
     */
    private void closeMajor(List<DynamicObject> info, DynamicObjectCollection dynamicObjects) {
        if (CollectionUtils.isEmpty(info)) {
            return;
        }
        DynamicObject otherDy;
        if (info.size() == 1) {
            otherDy = info.get(0);
        } else if (info.size() <= 1) {
            return;
        } else {
            // 取创建时间最近的一条
            otherDy = info.stream().max((dy1, dy2) -> {
                Date dy1Time = dy1.getDate("createtime");
                Date dy2Time = dy2.getDate("createtime");
                if (HRDateTimeUtils.dayAfter(dy1Time, dy2Time)) {
                    return 1;
                }
                return -1;
            }).get();
        }
        // The loaded record is flagged and then copied into a fresh object, so the saved copy
        // carries the new flag.
        otherDy.set(IS_MAJOR, true);
        dynamicObjects.add(getNewDynamicObject(otherDy));
        // The collection type is known only after an object has been added, so the extend name is
        // set after the add.
        if (dynamicObjects.getDynamicObjectType() != null) {
            dynamicObjects.getDynamicObjectType().setExtendName("hrpi_percre");
        }
    }

    /**
     * Copies a loaded record into a new empty hrpi_percre object so it can go into the save
     * collection.
     */
    private DynamicObject getNewDynamicObject(DynamicObject otherDy) {
        DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(otherDy, dynamicObject);
        return dynamicObject;
    }

    /**
     * Sets every major record in the list to non-major and queues a copy of each for saving; none
     * are queued when none is major.
     */
    private void openMajor(List<DynamicObject> info, DynamicObjectCollection dynamicObjects) {
        info.stream().filter(dy -> (boolean) dy.get(IS_MAJOR))
                .forEach(dy -> {
                    dy.set(IS_MAJOR, Boolean.FALSE);
                    dynamicObjects.add(getNewDynamicObject(dy));
                });
        if (dynamicObjects.getDynamicObjectType() != null) {
            dynamicObjects.getDynamicObjectType().setExtendName("hrpi_percre");
        }
    }

    /**
     * Loads the person's current-version records with datastatus 1.
     */
    private DynamicObject[] getInfo(Long person) {

        QFilter personFilter = new QFilter("person", "=", person);
        QFilter curFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{
                personFilter,
                curFilter,
                statusFilter
        });
    }

    /**
     * Loads the person's current-version records with datastatus -3, excluding the record being
     * edited; for a new record the id is 0.
     */
    private DynamicObject[] getTempInfo(Long person) {
        QFilter personFilter = new QFilter("person", "=", person);
        QFilter curFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter statusFilter = new QFilter("datastatus", "=", "-3");
        Object pkId = getView().getFormShowParameter().getCustomParam("pkid");
        long id = 0L;
        if (pkId != null) {
            id = Long.parseLong(pkId + "");
        }
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{
                personFilter,
                curFilter,
                statusFilter,
                new QFilter("id", "!=", id)
        });
    }

    /**
     * Handles field changes: resets and relayouts on type change, previews which record becomes
     * major, starts OCR on image upload, warns about future dates, checks the number and toggles
     * the expiry-date requirement.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String key = args.getProperty().getName();
        // 隐藏证件提示和横幅
        getView().setVisible(Boolean.FALSE, "percretips", "percrebanner");

        // Only the first change row is read; a change to null returns early, so the null values
        // this handler writes when clearing fields stop here.
        Object newValue = args.getChangeSet()[0].getNewValue();
        if (newValue == null) {
            return;
        }
        // Read after the change, so it already holds the new type in the credentialstype case.
        long type = getModel().getDataEntity().getLong("credentialstype.id");
        switch (key) {
            case "credentialstype":
                DynamicObject typeDy = (DynamicObject) newValue;
                Long typeId = typeDy.getLong("id");
                // This only warns; beforeClick is what blocks the save.
                if (HspmCommonConstants.NUMBER_1010_ID.equals(typeId) && isMultiIdCard(typeId)) {
                    getView().showErrorNotification(ResManager.loadKDString("证件类型为“中国居民身份证”的证件信息已存在，请勿重复添加。",
                            "PercreDrawPlugin_33", "hr-hspm-formplugin", new Object[0]));
                }
                // Images from the previous type are cleared before the layout changes.
                if (isFieldExist("reverseimage")) {
                    getModel().setValue("reverseimage", "");
                }
                if (isFieldExist("faceimage")) {
                    getModel().setValue("faceimage", "");
                }
                Set<String> igSet = new HashSet<>(16);
                Set<String> allFields = SerializationUtils.fromJsonString(getPageCache().get(PERCRE_CONFIG_FIELD), Set.class);
                setVisibleByType(typeId, igSet, allFields);
                // 缓存不显示的字段
                getView().getPageCache().put("cacheingore", SerializationUtils.toJsonString(igSet));
                // 清空除证件类型外的字段数据
                for (String field : allFields) {
                    if ("credentialstype".equals(field)) {
                        continue;
                    }
                    // 字段控件可能不存在
                    if (isFieldExist(field)) {
                        getModel().setValue(field, null);
                    }
                }

                // The isidentity field is set to 1 or 0 from the chosen type.
                boolean isIdentity = typeDy.getBoolean("isidentity");
                if (isFieldExist("isidentity")) {
                    getModel().setValue("isidentity", isIdentity ? "1" : "0");
                }

                PercreFieldUtils.setInfo(getView());
                break;
            case IS_MAJOR:
                // Checking ismajor shows a tip naming the current type; nothing is saved until
                // editSave.
                if (Boolean.TRUE.equals(Boolean.parseBoolean(newValue.toString()))) {
                    String typeName = getModel().getDataEntity().getString("credentialstype.name");
                    getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("%s将成为新的主证件", "PercreDrawPlugin_32", "hr-hspm-formplugin", new Object[0]), typeName));
                } else {
                    FormShowParameter formShowParameter = getView().getFormShowParameter();
                    String pkIdStr = (String) formShowParameter.getCustomParam("pkid");
                    if (HRStringUtils.isNotEmpty(pkIdStr)) {
                        Long pkId = Long.parseLong(pkIdStr);
                        DynamicObject updateDy = serviceHelper.loadSingle(pkId);
                        // For an active major record being unchecked, the latest-created other
                        // current record is looked up as the one to become major, and its id is
                        // cached as preMajorId for editSave.
                        if (updateDy.getBoolean(IS_MAJOR) && "1".equals(updateDy.getString("datastatus"))) {
                            Long personId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("person"));
                            QFilter qFilter = new QFilter("person", QCP.equals, personId)
                                    .and(new QFilter("iscurrentversion", QCP.equals, "1"))
                                    .and(new QFilter("id", QCP.not_equals, pkId));

                            DynamicObject dy = serviceHelper.queryOne("credentialstype",
                                    new QFilter[]{qFilter}, "createtime desc");
                            if (dy != null) {
                                PageCacheUtils.getHomePageCache(getView()).put("preMajorId", dy.getString("id"));
                                getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("%s将成为新的主证件", "PercreDrawPlugin_32", "hr-hspm-formplugin", new Object[0]), dy.getString("credentialstype.name")));
                            }
                        }
                    }
                }
                break;
            case "faceimage":
                // OCR runs only for a non-empty upload on the ID-card type, when OCR is switched
                // on and the license check passes.
                if (HRStringUtils.isNotEmpty((String) newValue) && HspmCommonConstants.NUMBER_1010_ID.equals(type) && HpfsParamUtil.isOpenOcr() && HROcrValidateServiceHelper.checkOcrLicenseGroup()) {
                    refreshFieldFromFaceOcr(newValue.toString());
                }
                break;
            case "reverseimage":
                if (HRStringUtils.isNotEmpty((String) newValue) && HspmCommonConstants.NUMBER_1010_ID.equals(type) && HpfsParamUtil.isOpenOcr() && HROcrValidateServiceHelper.checkOcrLicenseGroup()) {
                    refreshFieldFromReverseOcr(newValue.toString());
                }
                break;
            case "birthday":
                // Only a warning at input time; beforeClick applies the same rule and cancels the
                // save.
                if (!((Date) newValue).before(HspmDateUtils.getMidnight())) {
                    getView().showErrorNotification(ResManager.loadKDString("出生日期应早于当前日期。", "PercreMobEditPlugin_1", "hr-hspm-formplugin", new Object[0]));
                }
                break;
            case "issuedate":
                if (!((Date) newValue).before(HspmDateUtils.getMidnight())) {
                    getView().showErrorNotification(ResManager.loadKDString("证件签发日期应早于当前日期。", "PercreMobEditPlugin_2", "hr-hspm-formplugin", new Object[0]));
                }
                break;
            case "number":
                DynamicObject dy = getModel().getDataEntity();
                // Called for its message only; the result is ignored here.
                isPercreNumberRepeat(dy.getString("number"), dy.getLong("credentialstype.id"));
                PercreFieldUtils.parseNumber(dy.getString("number"), getView());
                break;
            case "isnofixedterm":
                // 与有效截止日期必填性控制
                BusinessUtils.dateChangedAfterSelected(getView(), "isnofixedterm", "expirationdate", false);
                break;
            default:
                break;
        }
    }

    /**
     * Sends the uploaded image URL to the OCR service and copies name, gender, ethnic group,
     * birthday, address and number into the fields that exist; empty results leave fields
     * untouched.
     */
    private void refreshFieldFromFaceOcr(String url) {
        getView().showLoading(new LocaleString(ResManager.loadKDString("“证件内容智能识别中，请稍候。",
                "PercreDrawPlugin_41",
                "hr-hspm-formplugin",
                new Object[0])));
        // The finally block hides the loading mask even if the OCR call throws.
        try {
            AlgoResultData data = ServiceFactory.getService(IHspmOcrService.class)
                    .distinguishOcrImage(getView().getEntityId(), "OPM-IdCardBack", url);
            if (data == null) {
                getView().showErrorNotification(ResManager.loadKDString("OCR识别失败，无法填充字段。",
                        "PercreDrawPlugin_35",
                        "hr-hspm-formplugin",
                        new Object[0]));
            } else if (data.getErrorCode() != 0) {
                // A non-zero error code shows the service's own description instead of the generic
                // message.
                getView().showErrorNotification(data.getDescription());
            } else {
                IdCardBackResult result = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(data.getData()),
                        IdCardBackResult.class);
                if (isFieldExist("percardname") && HRStringUtils.isNotEmpty(result.getName())) {
                    getModel().setValue("percardname", result.getName());
                }
                if (isFieldExist("gender") && HRStringUtils.isNotEmpty(result.getSex())) {
                    HRBaseServiceHelper sexServiceHelper = new HRBaseServiceHelper("hbss_sex");
                    // Gender is matched by name among enabled records with status C; if none
                    // matches, the field is left as it is.
                    QFilter qFilter = new QFilter("name", "=", result.getSex())
                            .and("enable", "=", "1")
                            .and("status", "=", "C");
                    DynamicObject sex = sexServiceHelper.loadDynamicObject(qFilter);
                    if (sex != null) {
                        getModel().setValue("gender", sex);
                    }
                }
                if (isFieldExist("folk") && HRStringUtils.isNotEmpty(result.getNation())) {
                    HRBaseServiceHelper flokServiceHelper = new HRBaseServiceHelper("hbss_flok");
                    String suffix = ResManager.loadKDString("族", "PercreDrawPlugin_36", "hr-hspm-formplugin", new Object[0]);
                    // The localized suffix is appended to the recognised nation text before
                    // matching folk names.
                    QFilter qFilter = new QFilter("name", "=", result.getNation() + suffix)
                            .and("enable", "=", "1")
                            .and("status", "=", "C");
                    DynamicObject folk = flokServiceHelper.loadDynamicObject(qFilter);
                    if (folk != null) {
                        getModel().setValue("folk", folk);
                    }
                }
                if (isFieldExist("birthday") && HRStringUtils.isNotEmpty(result.getBirth())) {
                    Date birthday = null;
                    try {
                        // A birth date not in yyyy-MM-dd form is logged and the field is left
                        // unset.
                        birthday = HspmDateUtils.parseDate(result.getBirth(), "yyyy-MM-dd");
                    } catch (ParseException parseException) {
                        logger.error("parse date error, birthday: {}", result.getBirth(), parseException);
                    }
                    if (birthday != null) {
                        getModel().setValue("birthday", birthday);
                    }
                }
                if (isFieldExist("idcardaddress") && HRStringUtils.isNotEmpty(result.getAddress())) {
                    getModel().setValue("idcardaddress", result.getAddress());
                }
                // Setting number fires propertyChanged again, which runs the uniqueness check and
                // parseNumber on the recognised value.
                if (isFieldExist("number") && HRStringUtils.isNotEmpty(result.getIdNum())) {
                    getModel().setValue("number", result.getIdNum());
                }
            }

        } finally {
            getView().hideLoading();
        }
    }

    /**
     * Sends the uploaded image URL to the OCR service and fills the issuing authority and the
     * issue and expiration dates from the validity range.
     */
    private void refreshFieldFromReverseOcr(String url) {
        getView().showLoading(new LocaleString(ResManager.loadKDString("“证件内容智能识别中，请稍候。",
                "PercreDrawPlugin_41",
                "hr-hspm-formplugin",
                new Object[0])));
        try {
            AlgoResultData data = ServiceFactory.getService(IHspmOcrService.class)
                    .distinguishOcrImage(getView().getEntityId(), "OPM-IDCardFront", url);
            if (data == null) {
                getView().showErrorNotification(ResManager.loadKDString("OCR识别失败，无法填充字段。",
                        "PercreDrawPlugin_35",
                        "hr-hspm-formplugin",
                        new Object[0]));
            } else if (data.getErrorCode() != 0) {
                getView().showErrorNotification(data.getDescription());
            } else {
                IdCardFrontResult result = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(data.getData()),
                        IdCardFrontResult.class);

                if (HRStringUtils.isNotEmpty(result.getAuthority()) && isFieldExist("issuingauthor")) {
                    getModel().setValue("issuingauthor", result.getAuthority());
                }
                boolean isNeedSet = HRStringUtils.isNotEmpty(result.getValidDate())
                        && (isFieldExist("issuedate") || isFieldExist("expirationdate"));
                if (isNeedSet) {
                    // The range is split at the first hyphen, e.g. 2015.03.01-2035.03.01 gives
                    // issue date 2015.03.01 and expiration 2035.03.01. No hyphen, or one at
                    // position 0, sets neither date.
                    int sepIndex = result.getValidDate().indexOf('-');
                    if (sepIndex > 0) {
                        Date issueDate = null;
                        Date expirationDate = null;
                        // If the tail after the hyphen is not a yyyy.MM.dd date, the error is
                        // logged, the issue date already parsed is still set and the expiration
                        // date is not.
                        try {
                            issueDate = HspmDateUtils.parseDate(result.getValidDate().substring(0, sepIndex), "yyyy.MM.dd");
                            expirationDate = HspmDateUtils.parseDate(result.getValidDate().substring(sepIndex + 1), "yyyy.MM.dd");
                        } catch (ParseException parseException) {
                            logger.error("parse date error, validDate: {}", result.getValidDate(), parseException);
                        }
                        if (issueDate != null && isFieldExist("issuedate")) {
                            getModel().setValue("issuedate", issueDate);
                        }
                        if (expirationDate != null && isFieldExist("expirationdate")) {
                            getModel().setValue("expirationdate", expirationDate);
                        }
                    }
                }
            }

        } finally {
            getView().hideLoading();
        }
    }

    /**
     * Decides per field whether it is hidden for the current type, using the same type fallback as
     * setVisibleByType; type 0 keeps its value.
     */
    protected boolean isFieldHidden(DrawFormFieldDto dto) {
        long type = getModel().getDataEntity().getLong("credentialstype.id");
        // 属于非系统类型 读取系统自带的default配置
        if (type != 0) {
            if (!PercreFieldUtils.TYPE_FIELD_MAP.containsKey(type)) {
                // 1150为其他证件
                type = HspmCommonConstants.NUMBER_1150_ID;
            }
        }
        // 其它的附件是可以查看的 其它类型的都不让查看
        if (HspmCommonConstants.NUMBER_1150_ID.equals(type) && dto.getClassSimpleName().equals(ATTACHMENT_PROP)) {
            return false;
        }

        PercreField percreField = PercreFieldUtils.TYPE_FIELD_MAP.get(type);
        Set<String> showList = percreField != null ? percreField.getFieldSet() : PercreFieldUtils.DEFAULT_SHOW;
        if (!showList.contains(dto.getField())) {
            return true;
        }
        return false;
    }

    /**
     * 重命名
     *
     * @return
     */
    protected Map<String, String> getRenameFields() {
        // Relabels faceimage for every type except the NUMBER_1010_ID and NUMBER_1050_ID types; an
        // empty map leaves all names as configured.
        long type = getModel().getDataEntity().getLong("credentialstype.id");
        Map<String, String> hashMap = new HashMap<>(16);
        // 身份证和1050类型证件名称保持不变
        if (!HspmCommonConstants.NUMBER_1010_ID.equals(type) &&
                !HspmCommonConstants.NUMBER_1050_ID.equals(type)) {
            hashMap.put("faceimage", ResManager.loadKDString("证件主页", "PercreMobEditPlugin_8", "hr-hspm-formplugin", new Object[0]));
        }
        return hashMap;
    }

    /**
     * Keeps isidentity out of the ignored-field handling even when the type's show list omits it,
     * since propertyChanged still writes it.
     */
    protected Set<String> shouldNotIgnoreField() {
        Set<String> set = new HashSet<>();
        set.add("isidentity");
        return set;
    }
}
