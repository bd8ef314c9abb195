/*
 * Edits one personal-credential record of entity "hrpi_percre" in a dynamically drawn dialog.
 * drawMainFlex builds three panels (type, images and attachments, details) from the field lists of
 * getFlexFields. Binding and type changes run setVisibleByType, which shows or hides fields per
 * credential type and writes the "showlist" and "cacheingore" page-cache entries. Uploading an
 * image of a Chinese resident ID card can fill fields through OCR. On "do_save", beforeDoOperation
 * validates the number, then afterDoOperation routes to addSave or editSave, which keep the
 * person's major-credential flag consistent across their current records before saving.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.dialogform;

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
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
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
import kd.hr.hbp.common.util.HRObjectUtils;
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
import kd.sdk.hr.hspm.business.helper.FieldPermHelper;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.common.constants.HspmCommonConstants;
import kd.sdk.hr.hspm.common.dto.DrawFormFieldDto;
import kd.sdk.hr.hspm.common.entity.PercreField;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.sdk.hr.hspm.common.utils.HspmDateUtils;
import kd.hr.hspm.formplugin.web.schedule.absbase.AbstractFormDrawEdit;
import kd.hr.hspm.formplugin.web.schedule.utils.ApCreateUtils;
import kd.hr.hspm.formplugin.web.schedule.service.FieldContainerViewService;

/**
 * 个人证件动态表单插件
 */
public class PercreDrawPlugin extends AbstractFormDrawEdit {


    /**
     * Used only to record date-parse failures in the two OCR fill methods.
     */
    private static final Log logger = LogFactory.getLog(PercreDrawPlugin.class);


    /**
     * Turns a filtered field-DTO list into a titled flex panel for each of the three format...Ap
     * methods.
     */
    private final FieldContainerViewService fieldContainerViewService = new FieldContainerViewService();


    /**
     * Bound to "hrpi_percre"; serves the count, load, queryOne and empty-object calls on the
     * person's credential rows.
     */
    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_percre");


    /**
     * Field keys placed in the type panel. formatCertificateFlexInfoAp filters the configured
     * fields against this list.
     */
    private List<String> CERTIFICATE_FLEX_COLUMN = Arrays.asList("credentialstype", "ismajor");


    /**
     * Keys placed in the image and attachment panel; "attachmentpanelap_std" is the attachment
     * control and the two others are picture fields.
     */
    private List<String> ATTACHMENT_FLEX_COLUMN = Arrays.asList("faceimage", "reverseimage", "attachmentpanelap_std");


    /**
     * Keys placed in the details panel. The ALL_COLUMN set below is the universe that
     * hiddenAndShow toggles and that a type change clears; it lacks "attachmentpanelap_std", whose
     * visibility goes through visibleAttachment instead.
     */
    private List<String> DETAIL_FLEX_COLUMN = Arrays.asList("percardname", "number", "lastnameen", "firstnameen", "lastnamecn",
            "firstnamecn", "gender", "birthday", "nationality", "countrycode", "issuedate", "expirationdate", "issuingplace",
            "issuingauthor", "isnofixedterm", "birthplace", "idcardaddress", "isidentity", "folk");
    // 所有字段
    private static final Set<String> ALL_COLUMN = Collections
            .unmodifiableSet(Sets.newHashSet("credentialstype", "number", "expirationdate", "countrycode", "issuingauthor",
                    "issuedate", "isnofixedterm", "birthplace", "idcardaddress", "birthday", "lastnameen", "firstnameen",
                    "lastnamecn", "firstnamecn", "nationality", "isidentity", "ismajor", "gender", "issuingplace",
                    "folk", "faceimage", "reverseimage", "percardname"));


    /**
     * Large-picture control for the front image. setVisibleByType makes it visible first, then
     * hides it for types that need no front image.
     */
    private static final String FACE_IMAGE = "faceimagebigpic";

    /**
     * Large-picture control for the back image; hidden for the single-page types in
     * setVisibleByType.
     */
    private static final String REVERSE_IMAGE = "reverseimagebigpic";

    private static final String PERCRE_TYPE_NUMBER = "credentialstype.number";


    /**
     * 定制字段权限
     *
     * @param args 事件参数
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        // The base class runs first, then the "params" custom parameter is replaced in place with
        // the version FieldPermHelper adjusts by field rules.
        super.loadCustomControlMetas(args);
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        // drawMainFlex later reads this same "params" value through getAllFieldList, so the panels
        // are drawn from the adjusted configuration.
        formShowParameter.getCustomParams().put("params", FieldPermHelper.adjustConfigParamByFieldRules(
                (String) formShowParameter.getCustomParam("params")));
    }


    /**
     * 加载数据之前事件
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        // Edit and view modes load the stored record; add mode skips this block and starts from an
        // empty model.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        // 如果单据是编辑或查看， 则进行赋值
        if (OperationStatus.EDIT.equals(status) || OperationStatus.VIEW.equals(status)) {
            // 证件类型不可编辑
            this.getView().setEnable(Boolean.FALSE, "credentialstype");
            // 从数据库加载数据
            setValueFromDb(formShowParameter, "hrpi_percre", null);
            // The person id from the custom params drives getInfo, which loads that person's
            // current-version rows with datastatus "1".
            Long person = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("person"));
            DynamicObject[] info = this.getInfo(person);
            // 如果当前人员只有一张证件，则是否主证件不可编辑
            if (info.length == 1) {
                // A person with a single credential cannot toggle its major flag here, because no
                // other record could take or give up the flag.
                this.getView().setEnable(Boolean.FALSE, "ismajor");
            }
            // The picture fields may be absent from the drawn entity, so they are checked first.
            // The stored paths are cached so propertyChanged can pass the old path to
            // PercreFieldUtils.setDeletePicFile when an image is replaced in edit mode.
            boolean fPic = getModel().getDataEntity().containsProperty("faceimage");
            boolean rPic = getModel().getDataEntity().containsProperty("reverseimage");
            if (fPic) {
                String fPath = (String) getModel().getValue("faceimage");
                this.getView().getPageCache().put("oldfaceimagepathcache", fPath);
            }
            if(rPic){
                String rPath = (String) getModel().getValue("reverseimage");
                this.getView().getPageCache().put("oldreverseimagepathcache", rPath);
            }
        }
        // The base binding runs after the edit/view values and image-path caches are in place.
        super.beforeBindData(eventObject);

        // 判断是否开启OCR功能
        if (!HpfsParamUtil.isOpenOcr() || !HROcrValidateServiceHelper.checkOcrLicenseGroup()) {
            // The panel "flexpanelap2" stays visible only when both the OCR parameter and the OCR
            // license check pass.
            this.getView().setVisible(Boolean.FALSE, "flexpanelap2");
        }

        // 不超过当前日期
        if (isFieldExist("birthday")) {
            // Birthday and issue date cannot be later than the moment the form binds.
            DateEdit birthday = this.getControl("birthday");
            birthday.setMaxDate(new Date());
        }
        if (isFieldExist("issuedate")) {
            DateEdit issueDate = this.getControl("issuedate");
            issueDate.setMaxDate(new Date());
        }
        // Values written during binding should not count as unsaved changes.
        this.getModel().setDataChanged(false);
    }


    @Override
    protected Map<String, List<DrawFormFieldDto>> getFlexFields() {
        // Maps each panel key to its field DTO list; the three keys match the three panels
        // drawMainFlex builds.
        Map<String, List<DrawFormFieldDto>> map = new HashMap<>(4);
        List<DrawFormFieldDto> certificateFlexInfo = this.formatCertificateFlexInfo();
        List<DrawFormFieldDto> attachmentFlexInfo = this.formatAttachmentFlexInfo();
        List<DrawFormFieldDto> detailFlexInfo = this.formatDetailFlexInfo();
        map.put("certificateflex", certificateFlexInfo);
        map.put("picflex", attachmentFlexInfo);
        map.put("detailflex", detailFlexInfo);
        return map;
    }


    @Override
    protected void drawMainFlex(List<Map<String, Object>> groups, FlexPanelAp flexPanelAp, Map<String, Object> tabList,
                                IFormView view) {
        // Wrapping is off, so the three child panels added below stay in one flex line.
        flexPanelAp.setWrap(false);
        String param = (String) this.getView().getFormShowParameter().getCustomParam("params");
        // The same configured field list feeds all three panels; each one filters it down to its
        // own keys.
        List<DrawFormFieldDto> drawFormFields = this.getAllFieldList(param);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        // Order of addition is type, then images and attachments, then details; the status decides
        // whether the add-mode tip block is drawn.
        flexPanelAp.getItems().add(this.formatCertificateFlexInfoAp(drawFormFields));
        flexPanelAp.getItems().add(this.formatAttachmentFlexInfoAp(drawFormFields, status));
        flexPanelAp.getItems().add(this.formatDetailFlexInfoAp(drawFormFields));
    }


    private FlexPanelAp formatCertificateFlexInfoAp(List<DrawFormFieldDto> drawFormFields) {
        // The filter also has a side effect: it forces the class name of the "ismajor" DTO to
        // BooleanProp, whatever the configuration held. The change lands on the shared DTO object
        // itself.
        List<DrawFormFieldDto> collect = drawFormFields.stream().filter(configField -> {
            if (configField.getField().equals("ismajor")) {
                configField.setClassSimpleName(BooleanProp.class.getSimpleName());
            }
            // A new HashSet is built for every element tested; membership is the same as checking
            // the list.
            return new HashSet<>(CERTIFICATE_FLEX_COLUMN).contains(configField.getField());
        }).collect(Collectors.toList());

        String typeName = ResManager.loadKDString("类型", "PercreDrawPlugin_7", "hr-hspm-formplugin");
        // Panel key "containerFlex_1" with the localized title; "pertype" and diffMap are passed
        // through to the shared service.
        FlexPanelAp flexPanelAp = this.fieldContainerViewService.redrawAdconAp(collect,
                "containerFlex_1", typeName, "pertype", this.diffMap, this.getView(),null);
        // Grow 0 keeps the panel at its natural size instead of stretching into the free row
        // space.
        flexPanelAp.setGrow(0);
        return flexPanelAp;
    }


    private FlexPanelAp formatAttachmentFlexInfoAp(List<DrawFormFieldDto> drawFormFields, OperationStatus status) {
        // Keeps only the image and attachment keys from the configured fields.
        List<DrawFormFieldDto> collect = drawFormFields.stream().filter(
                        configField -> new HashSet<>(ATTACHMENT_FLEX_COLUMN).contains(configField.getField()))
                .collect(Collectors.toList());
        String typeName = ResManager.loadKDString("附件", "PercreDrawPlugin_8", "hr-hspm-formplugin");
        FlexPanelAp flexPanelAp = this.fieldContainerViewService.redrawAdconAp(collect,
                "containerFlex_2", typeName, "perattach", this.diffMap, this.getView(),null);
        // Contents are laid out as a centered row. The negative 50px left margin shifts the panel
        // left of its natural position.
        flexPanelAp.setDirection("row");
        flexPanelAp.setJustifyContent("center");
        flexPanelAp.setAlignItems("center");
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("-50px");
        style.setMargin(margin);
        flexPanelAp.setStyle(style);
        flexPanelAp.setGrow(0);
        // Only new records get the placeholder tips, since no type is chosen yet. propertyChanged
        // hides "percretips" again on the first property change.
        if (OperationStatus.ADDNEW.equals(status)) {
            this.setDefaultTips(flexPanelAp);
        }

        return flexPanelAp;
    }


    /**
     * Builds a centered column "percretips" holding a fixed placeholder image and a prompt label,
     * and appends it to the given attachment panel.
     */
    private void setDefaultTips(FlexPanelAp flexPanelAp) {
        FlexPanelAp flexAp = new FlexPanelAp();
        flexAp.setKey("percretips");
        String typeName = ResManager.loadKDString("图片提示", "PercreDrawPlugin_9", "hr-hspm-formplugin");
        flexAp.setName(new LocaleString(typeName));
        flexAp.setAlignContent("center");
        flexAp.setJustifyContent("center");
        flexAp.setDirection("column");
        Style style = new Style();
        Margin margin = new Margin();
        // The top margin is a percentage, so the tip block's offset scales with the container
        // height.
        margin.setTop("10%");
        style.setMargin(margin);
        flexAp.setStyle(style);
        ImageAp imageAp = new ImageAp();
        imageAp.setKey("imageap");
        imageAp.setImageKey("images/pc/emotion/hr_zwzzlx_280_160.png");
        // A fixed 280x160 px box for the placeholder image.
        imageAp.setWidth(new LocaleString("280px"));
        imageAp.setHeight(new LocaleString("160px"));
        imageAp.setAlignSelf("center");
        flexAp.getItems().add(imageAp);
        LabelAp labelAp = new LabelAp();
        labelAp.setKey("label_tip");
        labelAp.setId("label_tip");
        labelAp.setAlignSelf("center");
        // The prompt asks the user to choose the credential type to add, which is the first step
        // before the type-specific fields appear.
        labelAp.setName(new LocaleString(ResManager.loadKDString("请选择您要新增的证件类型。", "PercreDrawPlugin_1", "hr-hspm-formplugin")));
        flexAp.getItems().add(labelAp);
        flexPanelAp.getItems().add(flexAp);
    }


    private FlexPanelAp formatDetailFlexInfoAp(List<DrawFormFieldDto> drawFormFields) {
        // Keeps only the detail keys; fields outside all three lists are not drawn in any panel.
        List<DrawFormFieldDto> collect = drawFormFields.stream()
                .filter(configField -> new HashSet<>(DETAIL_FLEX_COLUMN).contains(configField.getField()))
                .collect(Collectors.toList());
        // 详细信息
       String typeName = ResManager.loadKDString("详细信息", "PercreDrawPlugin_10", "hr-hspm-formplugin");
        // Panel key "containerFlex_3" with "perfield" as the service's extra key, following the
        // same pattern as the other two panels.
        FlexPanelAp flexPanelAp = this.fieldContainerViewService.redrawAdconAp(collect,
                "containerFlex_3", typeName, "perfield", this.diffMap, this.getView(),null);
        flexPanelAp.setGrow(0);
        return flexPanelAp;
    }


    private List<DrawFormFieldDto> formatCertificateFlexInfo() {
        // Default DTOs for the type panel: the credential type as a base-data field and the major
        // flag as a boolean.
        List<DrawFormFieldDto> drawFormFieldList = new ArrayList<>();
        /* 类型 Flex 元素 */
        // 证件类型
        String mainType = ResManager.loadKDString("主证件", "PercreDrawPlugin_13", "hr-hspm-formplugin");
        // The type is a base-data reference to "hbss_credentialstype"; propertyChanged reads its
        // id and its "isidentity" flag.
        drawFormFieldList.add(new DrawFormFieldDto().setField("credentialstype")
               .setName(ResManager.loadKDString("证件类型", "PercreDrawPlugin_11", "hr-hspm-formplugin"))
                .setClassSimpleName(BasedataProp.class.getSimpleName()).setBaseEntityId("hbss_credentialstype"));
        // 主证件
        drawFormFieldList.add(
                new DrawFormFieldDto().setField("ismajor").setName(mainType).setAlias(mainType)
                        .setFireUptEvt(true).setClassSimpleName(BooleanProp.class.getSimpleName()));
        // "ismajor" has fire-update set, so toggling it reaches the "ismajor" case of
        // propertyChanged straight away.
        return drawFormFieldList;
    }


    private List<DrawFormFieldDto> formatAttachmentFlexInfo() {
        // Default DTOs for the image panel: the attachment control (fire-update on) and the front
        // and back picture fields, each with its own name and alias.
        List<DrawFormFieldDto> drawFormFieldList = new ArrayList<>();
        String attach = ResManager.loadKDString("附件", "PercreDrawPlugin_8", "hr-hspm-formplugin");
        drawFormFieldList.add(new DrawFormFieldDto().setField("attachmentpanelap_std").setName(attach).setAlias(attach)
                .setFireUptEvt(true).setClassSimpleName(AttachmentProp.class.getSimpleName()));
        // The front image's alias differs from its name; showDiffBackImg later relabels the
        // caption per credential type.
        drawFormFieldList.add(
                new DrawFormFieldDto().setField("faceimage")
                        .setName(ResManager.loadKDString("证件正面", "PercreDrawPlugin_5", "hr-hspm-formplugin"))
                        .setAlias(ResManager.loadKDString("人像面", "PercreDrawPlugin_2", "hr-hspm-formplugin"))
                        .setClassSimpleName(PictureProp.class.getSimpleName()));
        drawFormFieldList.add(
                new DrawFormFieldDto().setField("reverseimage")
                        .setName(ResManager.loadKDString("证件反面", "PercreDrawPlugin_6", "hr-hspm-formplugin"))
                        .setAlias(ResManager.loadKDString("国徽面", "PercreDrawPlugin_3", "hr-hspm-formplugin"))
                        .setClassSimpleName(PictureProp.class.getSimpleName()));
        return drawFormFieldList;
    }


    private List<DrawFormFieldDto> formatDetailFlexInfo() {
        // Default DTOs for the details panel. Base-data fields carry their entity ids, and date
        // and boolean fields carry matching property class names.
        List<DrawFormFieldDto> drawFormFieldList = new ArrayList<>(18);
        /* 详细信息 Flex 元素 */
        // 姓名
        String name = ResManager.loadKDString("证件姓名", "PercreDrawPlugin_14", "hr-hspm-formplugin");
        // 性别
        String sex = ResManager.loadKDString("性别", "PercreDrawPlugin_19", "hr-hspm-formplugin");
        // 出生日期
        String birthday = ResManager.loadKDString("出生日期", "PercreDrawPlugin_20", "hr-hspm-formplugin");
        // 国籍
        String county = ResManager.loadKDString("国籍", "PercreDrawPlugin_21", "hr-hspm-formplugin");
        // 国家
        String countryCode = ResManager.loadKDString("国家/地区", "PercreDrawPlugin_22", "hr-hspm-formplugin");
        // 证件签发日期
        String issueDate = ResManager.loadKDString("证件签发日期", "PercreDrawPlugin_23", "hr-hspm-formplugin");
        // 证件到期日期
        String expirationDate = ResManager.loadKDString("证件到期日期", "PercreDrawPlugin_24", "hr-hspm-formplugin");
        // 签发地点
        String issuingPlace = ResManager.loadKDString("签发地点", "PercreDrawPlugin_25", "hr-hspm-formplugin");
        // 签发机关
        String issuingAuthor = ResManager.loadKDString("签发机关", "PercreDrawPlugin_26", "hr-hspm-formplugin");
        // 证件号码
        String cardNumber = ResManager.loadKDString("证件号码", "PercreDrawPlugin_12", "hr-hspm-formplugin");
        // The certificate number comes first. Its changes trigger the uniqueness check and
        // PercreFieldUtils.parseNumber in propertyChanged.
        drawFormFieldList.add(new DrawFormFieldDto().setField("number").setName(cardNumber).setAlias(cardNumber).setClassSimpleName(TextProp.class.getSimpleName()));
        drawFormFieldList.add(new DrawFormFieldDto().setField("percardname").setName(name).setAlias(name).setClassSimpleName(TextProp.class.getSimpleName()));
        drawFormFieldList.add(new DrawFormFieldDto().setField("lastnameen").setName(ResManager.loadKDString("姓(拼音/英文)", "PercreDrawPlugin_15", "hr-hspm-formplugin")).setClassSimpleName(TextProp.class.getSimpleName()));
        drawFormFieldList.add(new DrawFormFieldDto().setField("firstnameen").setName(ResManager.loadKDString("名(拼音/英文)", "PercreDrawPlugin_16", "hr-hspm-formplugin")).setClassSimpleName(TextProp.class.getSimpleName()));
        drawFormFieldList.add(new DrawFormFieldDto().setField("lastnamecn").setName(ResManager.loadKDString("姓(中文)", "PercreDrawPlugin_17", "hr-hspm-formplugin")).setClassSimpleName(TextProp.class.getSimpleName()));
        drawFormFieldList.add(new DrawFormFieldDto().setField("firstnamecn").setName(ResManager.loadKDString("名(中文)", "PercreDrawPlugin_18", "hr-hspm-formplugin")).setClassSimpleName(TextProp.class.getSimpleName()));
        // Gender refers to "hbss_sex", the same entity the front-image OCR searches by name; the
        // display style value 1 is passed through unchanged.
        drawFormFieldList.add(new DrawFormFieldDto().setField("gender").setName(sex).setAlias(sex).setClassSimpleName(BasedataProp.class.getSimpleName()).setBaseEntityId("hbss_sex").setDisplayStyle(1));
        drawFormFieldList.add(new DrawFormFieldDto().setField("birthday").setName(birthday).setAlias(birthday).setClassSimpleName(DateProp.class.getSimpleName()));
        // Nationality refers to "hbss_nationality", and the country or region refers to
        // "bd_country".
        drawFormFieldList.add(new DrawFormFieldDto().setField("nationality").setName(county).setAlias(county).setClassSimpleName(BasedataProp.class.getSimpleName()).setBaseEntityId("hbss_nationality"));
        drawFormFieldList.add(new DrawFormFieldDto().setField("countrycode").setName(countryCode).setAlias(countryCode).setClassSimpleName(BasedataProp.class.getSimpleName()).setBaseEntityId("bd_country"));
        drawFormFieldList.add(new DrawFormFieldDto().setField("issuedate").setName(issueDate).setAlias(issueDate).setClassSimpleName(DateProp.class.getSimpleName()));
        drawFormFieldList.add(new DrawFormFieldDto().setField("expirationdate").setName(expirationDate).setAlias(expirationDate).setClassSimpleName(DateProp.class.getSimpleName()));
        // The place, authority and address fields use multi-language text properties; OCR writes a
        // plain string into issuingauthor and idcardaddress.
        drawFormFieldList.add(new DrawFormFieldDto().setField("issuingplace").setName(issuingPlace).setAlias(issuingPlace).setClassSimpleName(MuliLangTextProp.class.getSimpleName()));
        drawFormFieldList.add(new DrawFormFieldDto().setField("issuingauthor").setName(issuingAuthor).setAlias(issuingAuthor).setClassSimpleName(MuliLangTextProp.class.getSimpleName()));
        // The "no fixed term" flag works with expirationdate through
        // BusinessUtils.dateChangedAfterSelected in afterBindData and propertyChanged.
        drawFormFieldList.add(new DrawFormFieldDto().setField("isnofixedterm").setName(ResManager.loadKDString("是否永久有效", "PercreDrawPlugin_27", "hr-hspm-formplugin")).setAlias(ResManager.loadKDString("是否永久有效", "PercreDrawPlugin_27", "hr-hspm-formplugin")).setClassSimpleName(BooleanProp.class.getSimpleName()));
        drawFormFieldList.add(new DrawFormFieldDto().setField("birthplace").setName(ResManager.loadKDString("出生地", "PercreDrawPlugin_28", "hr-hspm-formplugin")).setAlias(ResManager.loadKDString("出生地", "PercreDrawPlugin_28", "hr-hspm-formplugin")).setClassSimpleName(TextProp.class.getSimpleName()));
        drawFormFieldList.add(new DrawFormFieldDto().setField("idcardaddress").setName(ResManager.loadKDString("证件地址", "PercreDrawPlugin_29", "hr-hspm-formplugin")).setAlias(ResManager.loadKDString("证件地址", "PercreDrawPlugin_29", "hr-hspm-formplugin")).setClassSimpleName(MuliLangTextProp.class.getSimpleName()));
        drawFormFieldList.add(new DrawFormFieldDto().setField("isidentity").setName(ResManager.loadKDString("是否用于身份认证？", "PercreDrawPlugin_30", "hr-hspm-formplugin")).setAlias(ResManager.loadKDString("是否用于身份认证？", "PercreDrawPlugin_30", "hr-hspm-formplugin")).setClassSimpleName(BooleanProp.class.getSimpleName()));
        // Ethnicity refers to "hbss_flok", the entity the front-image OCR searches with the
        // recognized nation plus a suffix.
        drawFormFieldList.add(new DrawFormFieldDto().setField("folk").setName(ResManager.loadKDString("民族", "PercreDrawPlugin_31", "hr-hspm-formplugin")).setAlias(ResManager.loadKDString("民族", "PercreDrawPlugin_31", "hr-hspm-formplugin")).setClassSimpleName(BasedataProp.class.getSimpleName()).setBaseEntityId("hbss_flok"));
        return drawFormFieldList;
    }


    /**
     * 注册监听控件
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Adds a click listener on the "btnsave" button on top of the base listeners.
        this.addClickListeners("btnsave");
    }


    /**
     * 操作执行之前事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        // Checks run only for the "do_save" operation. Each failure cancels the save and returns,
        // so the user sees one problem at a time.
        if (HRStringUtils.equals(op.getOperateKey(), "do_save")) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            Long typeId = dataEntity.getLong("credentialstype.id");
            String number = dataEntity.getString("number");
            // 如果是身份证，需要校验证件号码
            if (HspmCommonConstants.NUMBER_1010_ID.equals(typeId)) {
                // 校验证件号码
                if (!PercreFieldUtils.validNumber(number, getView())) {
                    args.setCancel(true);
                    return;
                }
                // 校验是否存在多个中国居民身份证
                if (isMultiIdCard(typeId)) {
                    this.getView().showErrorNotification(ResManager.loadKDString(
                            "证件类型为“中国居民身份证”的证件信息已存在，请勿重复添加。", "PercreDrawPlugin_33",
                            "hr-hspm-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
            // 校验证件号码是否重复
            if (this.isPercreNumberRepeat(number, typeId)) {
                args.setCancel(true);
            }
        }
    }


    private boolean isMultiIdCard(Long typeId) {
        // Counts the person's current-version rows with datastatus "1" of the given type,
        // excluding the record being edited when "pkid" is set.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long personId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("person"));
        String pkId = (String) formShowParameter.getCustomParam("pkid");
        QFilter qFilter = new QFilter("person", "=", personId)
                .and(new QFilter("iscurrentversion", "=", "1")).and(new QFilter("datastatus", "=", "1"))
                .and("credentialstype", "=", typeId);
        // In edit mode the record's own row is excluded, so re-saving the sole ID card counts 0
        // and passes. A new record has no pkid, so any existing row makes the count 1 and returns
        // true. A non-numeric pkid makes Long.parseLong throw.
        if (HRStringUtils.isNotEmpty(pkId)) {
            qFilter.and(new QFilter("id", "!=", Long.parseLong(pkId)));
        }
        return this.serviceHelper.count("hrpi_percre", new QFilter[]{qFilter}) > 0;
    }


    private boolean isPercreNumberRepeat(String number, Long typeId) {
        // A blank number or a missing or non-positive type skips the check and reports no
        // duplicate.
        if (!HRStringUtils.isNotEmpty(number) || typeId == null || typeId <= 0L) {
            return false;
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String pkId = (String) formShowParameter.getCustomParam("pkid");
        // New records pass 0 as their own id; edits pass the pkid so UniquenessCheckUtil can tell
        // the record apart from others.
        Long percreId = HRStringUtils.isNotEmpty(pkId) ? Long.parseLong(pkId) : 0L;
        Tuple<Boolean, String> checkResult = UniquenessCheckUtil.checkCardNo(percreId, typeId, number, true);
        // item1 false means the check failed. item2 holds the message, which is shown before
        // returning true.
        if (!checkResult.item1) {
            this.getView().showErrorNotification(checkResult.item2);
            return true;
        }
        return false;
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        OperationResult resut = afterDoOperationEventArgs.getOperationResult();
        // Post-save work runs only when "do_save" succeeded; the "isNotAllowedExe" flag is cached
        // before routing.
        if (resut.isSuccess() && HRStringUtils.equals(key, "do_save")) {
            this.getView().getPageCache().put("isNotAllowedExe", "1");
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            OperationStatus status = formShowParameter.getStatus();
            // Edit goes to editSave and add goes to addSave; other statuses such as view do
            // nothing more here.
            if (OperationStatus.EDIT.equals(status)) {
                this.editSave();
            } else if (OperationStatus.ADDNEW.equals(status)) {
                this.addSave();
            }

        }
    }


    private void addSave() {
        // Builds the batch of other rows to save with the new record, according to its major flag.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long personId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("person"));
        // Loads the person's current rows to decide the major-flag outcome.
        DynamicObject[] info = this.getInfo(personId);
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        if (isFieldExist("ismajor")) {
            boolean ismajor = dataEntity.getBoolean("ismajor");
            // With no existing rows the new record becomes major whatever the checkbox says. With
            // existing rows a ticked box clears the flag on each current major. Example: A is
            // major, B is not, and a new C is saved ticked; A is set false and a copy of A joins
            // the batch saved with C.
            if (info.length == 0) {
                dataEntity.set("ismajor", true);
            } else if (ismajor) {
                openMajor(Arrays.asList(info), dynamicObjects);
            }
        }
        // The new record and the batch of changed rows are persisted through addAttachData along
        // with attachment data. The result goes to successAfterSave with id 0 and then to
        // closeView, which passes it to the parent view.
        Map<String, Object> resultMap =
                this.addAttachData("hrpi_percre", this.getView(), dataEntity, dynamicObjects, false);
        this.successAfterSave(0L, resultMap, "attachmentpanelap_std", "hrpi_percre");
        AttacheHandlerService.getInstance().closeView(this.getView(), resultMap, this.getView().getParentView());
    }


    /**
     * Applies a change of the major flag on an edited record to the person's other current rows,
     * then saves them together with the edited record.
     */
    private void editSave() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long personId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("person"));
        String pkId = (String) formShowParameter.getCustomParam("pkid");

        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        if (isFieldExist("ismajor")) {

            DynamicObject[] info = this.getInfo(personId);
            // Splits the person's rows into the edited record, matched by pkid as a string, and
            // the rest. pkId must be non-null here, and the edited record must be among the
            // current rows, or get(0) below throws.
            Map<Boolean, List<DynamicObject>> isThisDyList = Stream.of(info)
                    .collect(Collectors.partitioningBy(dy -> pkId.equals(dy.getString("id"))));
            List<DynamicObject> thisDyList = isThisDyList.get(Boolean.TRUE);
            DynamicObject currentDbDy = thisDyList.get(0);
            boolean dbMajor = currentDbDy.getBoolean("ismajor");
            boolean isMajor = dataEntity.getBoolean("ismajor");
            // Only a real change acts. Ticking a record that was not major clears the others'
            // flag. Unticking the stored major promotes one other row through closeMajor. An
            // unchanged flag adds nothing.
            if (isMajor && !dbMajor) {
                openMajor(isThisDyList.get(Boolean.FALSE), dynamicObjects);
            } else if (!isMajor && dbMajor) {
                closeMajor(isThisDyList.get(Boolean.FALSE), dynamicObjects);
            }
        }
        // The edited form record is appended last, so the batch holds the changed others plus the
        // current record, and updateAttachData saves them together.
        dynamicObjects.add(createCurrentDy("hrpi_percre", this.getView(), null, null));
        Map<String, Object> stringObjectMap =
                this.updateAttachData("hrpi_percre", this.getView(), dynamicObjects, false);
        successAfterSave(pkId, stringObjectMap, "attachmentpanelap_std", "hrpi_percre");
        AttacheHandlerService.getInstance().closeView(this.getView(), stringObjectMap, this.getView().getParentView());
    }


    /**
     * Picks one other row to take over the major flag when the current record gives it up. Empty
     * input returns the batch unchanged.
     */
    private DynamicObjectCollection closeMajor(List<DynamicObject> info, DynamicObjectCollection dynamicObjects) {
        if (CollectionUtils.isEmpty(info)) {
            return dynamicObjects;
        }
        DynamicObject otherDy;
        if (info.size() == 1) {
            otherDy = info.get(0);
        } else if (info.size() > 1) {
            // The comparator ranks dy1 higher only when HRDateTimeUtils.dayAfter says its
            // createtime is later, so max picks the latest-created row. Example: rows created on
            // day 3 and day 5 give the day-5 row.
            otherDy = info.stream().max((dy1, dy2) -> {
                Date dy1Time = dy1.getDate("createtime");
                Date dy2Time = dy2.getDate("createtime");
                if (HRDateTimeUtils.dayAfter(dy1Time, dy2Time)) {
                    return 1;
                }
                return -1;
            }).get();
        } else {
            return dynamicObjects;
        }
        // The loaded row is flagged major, and a fresh copy of it is queued for saving.
        otherDy.set("ismajor", true);
        dynamicObjects.add(this.getNewDynamicObject(otherDy));
        // When the batch carries a type, its extend name is set to "hrpi_percre" so the saved
        // objects belong to that entity.
        if (dynamicObjects.getDynamicObjectType() != null) {
            dynamicObjects.getDynamicObjectType().setExtendName("hrpi_percre");
        }
        return dynamicObjects;
    }


    /**
     * Creates an empty "hrpi_percre" object and copies the loaded row's values into it, so the
     * batch holds separate objects rather than the rows from getInfo.
     */
    private DynamicObject getNewDynamicObject(DynamicObject otherDy) {
        DynamicObject dynamicObject = this.serviceHelper.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(otherDy, dynamicObject);
        return dynamicObject;
    }


    /**
     * Clears the major flag on each row flagged major and queues a copy of each one; rows not
     * flagged major are left out of the batch.
     */
    private DynamicObjectCollection openMajor(List<DynamicObject> info, DynamicObjectCollection dynamicObjects) {

        // The loaded row is changed before it is copied, so the copy carries the false flag.
        info.stream().filter(dy -> (Boolean) dy.get("ismajor")).forEach(dy -> {
            dy.set("ismajor", Boolean.FALSE);
            dynamicObjects.add(this.getNewDynamicObject(dy));
        });
        if (dynamicObjects.getDynamicObjectType() != null) {
            dynamicObjects.getDynamicObjectType().setExtendName("hrpi_percre");
        }

        return dynamicObjects;
    }


    /**
     * Returns every row of the person that is the current version and has datastatus "1". The
     * result may be empty, which addSave treats as the person's first credential.
     */
    private DynamicObject[] getInfo(Long person) {
        QFilter personFilter = new QFilter("person", "=", person);
        QFilter curFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        return this.serviceHelper.loadDynamicObjectArray(new QFilter[]{personFilter, curFilter, statusFilter});
    }


    public void upload(UploadEvent evt) {
        // Appends the uploaded entries to the JSON list cached under "attachmentpanelap_std" and
        // sets "isAttachChanged". The list starts from the cached JSON when present, otherwise
        // from an empty list sized to the upload.
        Object[] attachs = evt.getUrls();
        List<Map<String, Object>> attachments = new ArrayList<>(attachs.length);
        String attachJsonString = this.getPageCache().get("attachmentpanelap_std");
        if (!HRStringUtils.isEmpty(attachJsonString)) {
            attachments = SerializationUtils.fromJsonString(attachJsonString, List.class);
        }
        // A separate final reference is needed because the lambda below cannot capture the
        // reassigned variable.
        List<Map<String, Object>> finalAttachments = attachments;
        Arrays.stream(attachs).map(attObj -> (Map<String, Object>) attObj).forEach(attachment -> finalAttachments.add(attachment));
        this.getPageCache().put("attachmentpanelap_std", SerializationUtils.toJsonString(finalAttachments));
        this.getPageCache().put("isAttachChanged", "1");
    }


    public void remove(UploadEvent evt) {
        // Takes the first event entry as the removed attachment. Its uid is added to the cached
        // "removeUid" set, and it is dropped from the cached attachment list. Example: cache [u1,
        // u2], remove u1, gives removeUid {u1} and list [u2].
        Object[] attachs = evt.getUrls();
        // 删除的附件信息
        Map<String, Object> attachment = (Map<String, Object>) attachs[0];
        // 删除的附件uid
        Object removeUid = attachment.get("uid");
        // 已删除的附件
        String removeUidString = this.getPageCache().get("removeUid");
        Set<String> removeUidSet = new HashSet<>(attachs.length);
        if (!HRStringUtils.isEmpty(removeUidString)) {
            removeUidSet = SerializationUtils.fromJsonString(removeUidString, Set.class);
        }
        removeUidSet.add(removeUid.toString());
        String attachJsonString = this.getPageCache().get("attachmentpanelap_std");
        this.getPageCache().put("removeUid", SerializationUtils.toJsonString(removeUidSet));
        List<Map<String, Object>> attachments = SerializationUtils.fromJsonString(attachJsonString, List.class);
        // Entries are kept by comparing the raw uid values with equals; every entry with the
        // removed uid is dropped.
        List<Map<String, Object>> saveAttachments = attachments.stream()
                .filter(attach -> !attach.get("uid").equals(removeUid)).collect(Collectors.toList());
        this.getPageCache().put("attachmentpanelap_std", SerializationUtils.toJsonString(saveAttachments));
        this.getPageCache().put("isAttachChanged", "1");
    }


    /**
     * 数据已填充，更新UI浏览
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        // Type id 0 stands for no type selected. setVisibleByType handles it through the map
        // lookup and the default field set.
        DynamicObject credentialstype = this.getModel().getDataEntity().getDynamicObject("credentialstype");
        // 按证件类型设置字段展示
        long type = 0L;
        if (!HRObjectUtils.isEmpty(credentialstype)) {
            type = credentialstype.getLong("id");
        }
        // 需要隐藏的字段集合
        Set<String> igSet = new HashSet<>(16);
        // setVisibleByType fills igSet with the keys it hides. That set is cached as
        // "cacheingore", which diffDialogOrForm also registers.
        this.setVisibleByType(type, igSet);
        // Syncs the expiration date with the "no fixed term" flag; the final true argument differs
        // from the false passed on user change in propertyChanged.
        BusinessUtils.dateChangedAfterSelected(this.getView(), "isnofixedterm", "expirationdate", true);
        this.getView().getPageCache().put("cacheingore", SerializationUtils.toJsonString(igSet));
        // Loads the record's attachments into the attachment control, then resets the changed flag
        // so binding does not mark the form dirty.
        this.setAttachment("hrpi_percre", "attachmentpanelap_std");
        getModel().setDataChanged(false);
    }


    private void hiddenAndShow(Set<String> showList, boolean showAttachment) {
        // Shows the listed keys and hides every other key of ALL_COLUMN. The attachment panel is
        // toggled separately through a client action, because it is not in ALL_COLUMN.
        this.getView().setVisible(Boolean.TRUE, showList.toArray(new String[0]));
        String[] hiddenArr = ALL_COLUMN.stream().filter(column -> !showList.contains(column)).toArray(String[]::new);
        // 附件面板显隐
        this.visibleAttachment(showAttachment, "attachmentpanelap_std");
        this.getView().setVisible(Boolean.FALSE, hiddenArr);
        // 主证件为空或为否时置空
        if (this.isFieldExist("ismajor")) {
            Object value = getModel().getValue("ismajor");
            if (value == null || HRStringUtils.equals("0", value.toString())) {
                getModel().setValue("ismajor", null);
            }
        }
    }


    private void setVisibleByType(long type, Set<String> ignoreSet) {
        // 未配置的证件类型按 1150 类型处理
        if (type != 0 && !PercreFieldUtils.TYPE_FIELD_MAP.containsKey(type)) {
            type = HspmCommonConstants.NUMBER_1150_ID;
        }
        // Both large pictures are shown first; the branches below hide the ones a type does not
        // use.
        this.getView().setVisible(true, FACE_IMAGE, REVERSE_IMAGE);
        PercreField percreField = PercreFieldUtils.TYPE_FIELD_MAP.get(type);
        // 需要显示的字段
        Set<String> showList = percreField != null ? percreField.getFieldSet() : PercreFieldUtils.DEFAULT_SHOW;
        // The shown-field set is cached as "showlist", and the attachment panel is visible only
        // for the NUMBER_1150_ID type.
        this.getPageCache().put("showlist", SerializationUtils.toJsonString(showList));
        this.hiddenAndShow(showList, HspmCommonConstants.NUMBER_1150_ID.equals(type));
        // The ID-card type keeps both images with its own front and back captions. The next four
        // branches are single-page types that hide the back image and relabel the front. Any other
        // type shows default captions with the map's URLs, or hides both images when it has no map
        // entry or is NUMBER_1150_ID.
        if (type == HspmCommonConstants.NUMBER_1010_ID) {
            String imageName = ResManager.loadKDString("人像面", "PercreDrawPlugin_2", "hr-hspm-formplugin");
            String resImageName = ResManager.loadKDString("国徽面", "PercreDrawPlugin_3", "hr-hspm-formplugin");
            this.showDiffBackImg(imageName, resImageName, percreField != null ? percreField.getFaceUrl() : null,
                    percreField != null ? percreField.getReverseUrl() : null);
        } else if (type == HspmCommonConstants.NUMBER_1020_ID) {
            this.getView().setVisible(false, REVERSE_IMAGE);
            String passportLab = ResManager.loadKDString("个人资料页", "PercreDrawPlugin_4", "hr-hspm-formplugin");
            this.showDiffBackImg(passportLab, null, percreField != null ? percreField.getFaceUrl() : null, null);
        } else if (type == HspmCommonConstants.NUMBER_1080_ID) {
            this.getView().setVisible(false, REVERSE_IMAGE);
            // 内容页
            String officerLab = ResManager.loadKDString("内容页", "PercreDrawPlugin_37", "hr-hspm-formplugin");
            this.showDiffBackImg(officerLab, null, percreField != null ? percreField.getFaceUrl() : null, null);
        } else if (type == HspmCommonConstants.NUMBER_1110_ID) {
            this.getView().setVisible(false, REVERSE_IMAGE);
            // 驾驶证主页
            String driverLab = ResManager.loadKDString("驾驶证主页", "PercreDrawPlugin_38", "hr-hspm-formplugin");
            this.showDiffBackImg(driverLab, null, percreField != null ? percreField.getFaceUrl() : null, null);
        } else if (type == HspmCommonConstants.NUMBER_1120_ID || type == HspmCommonConstants.NUMBER_1130_ID || type == HspmCommonConstants.NUMBER_1140_ID) {
            this.getView().setVisible(false, REVERSE_IMAGE);
            // 个人信息页
            String workPermitLab = ResManager.loadKDString("个人信息页", "PercreDrawPlugin_39", "hr-hspm-formplugin");
            this.showDiffBackImg(workPermitLab, null, percreField != null ? percreField.getFaceUrl() : null, null);
        } else {
            if (type == HspmCommonConstants.NUMBER_1150_ID) {
                this.getView().setVisible(false, FACE_IMAGE, REVERSE_IMAGE);
            } else {
                if (percreField != null) {
                    this.showDiffBackImg(null, null, percreField.getFaceUrl(), percreField.getReverseUrl());
                } else {
                    this.getView().setVisible(false, FACE_IMAGE, REVERSE_IMAGE);
                }
            }
        }
        // The ignore set holds exactly the ALL_COLUMN keys this type hides. The attachment key is
        // added for every type except NUMBER_1150_ID, matching the panel's visibility above.
        ignoreSet.addAll(ALL_COLUMN.stream().filter(item -> !showList.contains(item)).collect(Collectors.toSet()));
        if (!HspmCommonConstants.NUMBER_1150_ID.equals(type)) {
            ignoreSet.add("attachmentpanelap_std");
        }
    }


    /**
     * A null or empty label falls back to the generic front or back caption. Both caption labels
     * are rebuilt and pushed through updateControlMetadata on each call.
     */
    private void showDiffBackImg(String imgLab, String resImgLab, String imgUrl, String resImgUrl) {
        if (HRStringUtils.isEmpty(imgLab)) {
            imgLab = ResManager.loadKDString("证件正面", "PercreDrawPlugin_5", "hr-hspm-formplugin");
        }
        LabelAp labelAp = ApCreateUtils.createLabelAp("faceimageshowlabel", imgLab);
        this.getView().updateControlMetadata(labelAp.getKey(), labelAp.createControl());

        if (HRStringUtils.isEmpty(resImgLab)) {
            resImgLab = ResManager.loadKDString("证件反面", "PercreDrawPlugin_6", "hr-hspm-formplugin");
        }
        LabelAp resLabelAp = ApCreateUtils.createLabelAp("reverseimageshowlabel", resImgLab);
        this.getView().updateControlMetadata(resLabelAp.getKey(), resLabelAp.createControl());
        // A URL is written as the "dik" entry of the picture control's "item" metadata; an empty
        // URL leaves the control's metadata as it was.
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


    private void visibleAttachment(Boolean value, String... ctlKeys) {
        // Sends a raw "setVisible" client action carrying an empty policy, the visibility flag and
        // the control keys.
        Map<String, Object> visableMap = new HashMap<>(16);
        visableMap.put("policy", "");
        visableMap.put("visible", value);
        visableMap.put("keys", ctlKeys);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.addAction("setVisible", visableMap);
    }


    /**
     * 数据发生改变后事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String key = args.getProperty().getName();
        FormShowParameter formParameter = this.getView().getFormShowParameter();
        OperationStatus status = formParameter.getStatus();
        // Any property change removes the add-mode placeholder tips.
        this.getView().setVisible(false, "percretips");
        // Only the first entry of the change set is read.
        Object oldValue = args.getChangeSet()[0].getOldValue();
        Object newValue = args.getChangeSet()[0].getNewValue();
        // The type is read from the model, which already holds the new value when the type itself
        // changed.
        long type = this.getModel().getDataEntity().getLong("credentialstype.id");
        DataEntityPropertyCollection properties = this.getView().getModel().getDataEntity().getDataEntityType()
                .getProperties();
        // Field logic runs only for a non-null new value with a type chosen. Otherwise, in edit
        // mode, image changes, including clearing, are handed to the file-deletion and change-tip
        // helpers.
        if (newValue != null && type != 0) {
            switch (key) {
                case "credentialstype":
                    DynamicObject typeDy = (DynamicObject) newValue;
                    // A type change first empties both images, then warns about a second ID card.
                    // The warning does not block anything; beforeDoOperation cancels such a save.
                    Long typeId = (Long) typeDy.getLong("id");
                    // 证件类型切换时，先清空证件图片
                    if (isFieldExist("reverseimage")) {
                        this.getModel().setValue("reverseimage", "");
                    }
                    if (isFieldExist("faceimage")) {
                        this.getModel().setValue("faceimage", "");
                    }
                    // 校验是否存在多个中国居民身份证
                    if (HspmCommonConstants.NUMBER_1010_ID.equals(typeId) && isMultiIdCard(typeId)) {
                        this.getView().showErrorNotification(ResManager.loadKDString(
                                "证件类型为“中国居民身份证”的证件信息已存在，请勿重复添加。",
                                "PercreDrawPlugin_33", "hr-hspm-formplugin"));
                    }
                    // 需要隐藏的字段集合
                    Set<String> igSet = new HashSet<>(16);
                    // Recomputes visibility for the new type and recaches the ignore set before
                    // the fields are cleared.
                    this.setVisibleByType(typeId, igSet);
                    this.getView().getPageCache().put("cacheingore", SerializationUtils.toJsonString(igSet));
                    // 除证件类型和主证件外，字段清空
                    for (String field : ALL_COLUMN) {
                        if (!"credentialstype".equals(field) && isFieldExist(field) && !"ismajor".equals(field)) {
                            this.getModel().setValue(field, null);
                        }
                    }
                    // 处理身份认证
                    boolean isIdentity = typeDy.getBoolean("isidentity");
                    if (isFieldExist("isidentity")) {
                        this.getModel().setValue("isidentity", isIdentity ? "1" : "0");
                    }
                    PercreFieldUtils.setInfo(this.getView());
                    break;
                case "ismajor":
                    // Ticking the box announces the current type as the new major credential.
                    if (Boolean.TRUE.equals(Boolean.parseBoolean(newValue.toString()))) {
                        String typeName = this.getModel().getDataEntity().getString("credentialstype.name");
                        this.getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString(
                                "%s将成为新的主证件", "PercreDrawPlugin_32", "hr-hspm-formplugin"), typeName));
                    } else {
                        // Unticking on a stored record that is major in the database names the row
                        // that would take over. The query returns the person's newest other
                        // current row by createtime, and nothing is shown when no other row
                        // exists. This is a message only; closeMajor makes the actual choice at
                        // save time.
                        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                        String pkIdStr = (String) formShowParameter.getCustomParam("pkid");
                        if (HRStringUtils.isNotEmpty(pkIdStr)) {
                            Long pkId = Long.parseLong(pkIdStr);
                            DynamicObject updateDy = this.serviceHelper.queryOne("ismajor", pkId);
                            if (updateDy.getBoolean("ismajor")) {
                                Long personId =
                                        HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("person"));
                                QFilter qFilter = new QFilter("person", "=", personId)
                                        .and(new QFilter("iscurrentversion", "=", "1"))
                                        .and(new QFilter("datastatus", "=", "1"))
                                        .and(new QFilter("id", "!=", pkId));
                                DynamicObject dy = this.serviceHelper.queryOne("credentialstype", new QFilter[]{qFilter},
                                        "createtime desc");
                                if (dy != null) {
                                    this.getView().showTipNotification(String.format(Locale.ROOT,
                                            ResManager.loadKDString("%s将成为新的主证件", "PercreDrawPlugin_32",
                                                    "hr-hspm-formplugin"),
                                            dy.getString("credentialstype.name")));
                                }
                            }
                        }
                    }
                    break;
                case "faceimage":
                    // 证件OCR识别
                    if (HRStringUtils.isNotEmpty((String) newValue) && HspmCommonConstants.NUMBER_1010_ID.equals(type)
                            && HpfsParamUtil.isOpenOcr() && HROcrValidateServiceHelper.checkOcrLicenseGroup()) {
                        this.refreshFieldFromFaceOcr(newValue.toString());
                    }
                    break;
                case "reverseimage":
                    // 证件OCR识别
                    if (HRStringUtils.isNotEmpty((String) newValue) && HspmCommonConstants.NUMBER_1010_ID.equals(type)
                            && HpfsParamUtil.isOpenOcr() && HROcrValidateServiceHelper.checkOcrLicenseGroup()) {
                        this.refreshFieldFromReverseOcr(newValue.toString());
                    }
                    break;
                case "number":

                    // Runs the uniqueness check for its error message only; the returned value is
                    // ignored here and enforced again on save. The number is then handed to
                    // PercreFieldUtils.parseNumber.
                    DynamicObject dy = this.getModel().getDataEntity();
                    isPercreNumberRepeat(dy.getString("number"), dy.getLong("credentialstype.id"));
                    PercreFieldUtils.parseNumber(dy.getString("number"), getView());
                    break;
                case "isnofixedterm":
                    // Clears or re-enables the expiration date to match the flag, then falls into
                    // default's break.
                    BusinessUtils.dateChangedAfterSelected(this.getView(), "isnofixedterm", "expirationdate", false);
                default:
                    break;
            }
        } else if (OperationStatus.EDIT.equals(status)) {
            // The entity's business-change flags let setFieldChangeTips mark the picture as
            // modified.
            long[] bizChangeFlags = this.getView().getModel().getDataEntity().getDataEntityState()
                    .getBizChangeFlags();
            if ("faceimage".equals(key)) {
                PercreFieldUtils.setDeletePicFile(this.getView(), newValue, oldValue, "oldfaceimagepathcache");
                PercreFieldUtils.setFieldChangeTips(this.getView(), properties, "faceimage", bizChangeFlags);

            } else if ("reverseimage".equals(key)) {
                PercreFieldUtils.setDeletePicFile(this.getView(), newValue, oldValue, "oldreverseimagepathcache");
                PercreFieldUtils.setFieldChangeTips(this.getView(), properties, "reverseimage", bizChangeFlags);
            }

        }
    }


    @Override
    protected Map<String, Object> diffDialogOrForm() {
        // Adds the attachment, "cacheingore" and "card" keys, each mapped to itself, to the base
        // class's diff map.
        Map<String, Object> diffMap = super.diffDialogOrForm();
        diffMap.put("attachmentpanelap_std", "attachmentpanelap_std");
        diffMap.put("cacheingore", "cacheingore");
        diffMap.put("card", "card");
        return diffMap;
    }


    /**
     * 从证件正面OCR中填充信息至表单中
     *
     * @param url 图片地址
     */
    private void refreshFieldFromFaceOcr(String url) {
        // The loading mask is removed in the finally block, so it disappears whether the OCR call
        // succeeds, reports an error or throws.
        this.getView()
                .showLoading(
                        new LocaleString(ResManager.loadKDString("“证件内容智能识别中，请稍候。", "PercreDrawPlugin_41", "hr-hspm-formplugin")));
        try {
            AlgoResultData data = ServiceFactory.getService(IHspmOcrService.class)
                    .distinguishOcrImage(this.getView().getEntityId(), "OPM-IdCardBack", url);
            // A null result or a nonzero error code stops the fill with a message; the error code
            // path shows the service's own description.
            if (data == null) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("OCR识别失败，无法填充字段。", "PercreDrawPlugin_35", "hr-hspm-formplugin"));
            } else {
                if (data.getErrorCode() != 0) {
                    this.getView().showErrorNotification(data.getDescription());
                } else {
                    // 将识别结果转换为证件对象
                    IdCardBackResult result = SerializationUtils
                            .fromJsonString(SerializationUtils.toJsonString(data.getData()), IdCardBackResult.class);

                    // Each field is written only when the form has it and OCR returned a non-empty
                    // value, so fields without a result keep their current value.
                    if (isFieldExist("percardname") && HRStringUtils.isNotEmpty(result.getName())) {
                        this.getModel().setValue("percardname", result.getName());
                    }

                    // 性别字段
                    if (isFieldExist("gender") && HRStringUtils.isNotEmpty(result.getSex())) {
                        HRBaseServiceHelper sexServiceHelper = new HRBaseServiceHelper("hbss_sex");
                        // Gender is matched by exact name among enabled records with status "C";
                        // with no match the field is left unchanged.
                        QFilter qFilter = new QFilter("name", "=", result.getSex()).and("enable", "=", "1")
                                .and("status", "=", "C");
                        DynamicObject sex = sexServiceHelper.loadDynamicObject(qFilter);
                        if (sex != null) {
                            this.getModel().setValue("gender", sex);
                        }
                    }

                    // 民族字段
                    if (isFieldExist("folk") && HRStringUtils.isNotEmpty(result.getNation())) {
                        HRBaseServiceHelper flokServiceHelper = new HRBaseServiceHelper("hbss_flok");
                        String suffix = ResManager.loadKDString("族", "PercreDrawPlugin_36", "hr-hspm-formplugin");
                        // The recognized nation text is searched with a localized suffix appended:
                        // OCR value "X" is looked up as "X" followed by the suffix, among enabled
                        // status-"C" records.
                        QFilter qFilter = new QFilter("name", "=", result.getNation() + suffix).and("enable", "=", "1")
                                .and("status", "=", "C");
                        DynamicObject folk = flokServiceHelper.loadDynamicObject(qFilter);
                        if (folk != null) {
                            this.getModel().setValue("folk", folk);
                        }
                    }

                    // 出生日期
                    if (isFieldExist("birthday") && HRStringUtils.isNotEmpty(result.getBirth())) {
                        Date birthday = null;
                        try {
                            // The birth date must be in "yyyy-MM-dd" form. A parse failure is
                            // logged, and the field is left unchanged.
                            birthday = HspmDateUtils.parseDate(result.getBirth(), "yyyy-MM-dd");
                        } catch (ParseException parseException) {
                            logger.error("parse date error, birthday: {}", result.getBirth(), parseException);
                        }
                        if (birthday != null) {
                            this.getModel().setValue("birthday", birthday);
                        }
                    }

                    // 地址字段
                    if (isFieldExist("idcardaddress") && HRStringUtils.isNotEmpty(result.getAddress())) {
                        this.getModel().setValue("idcardaddress", result.getAddress());
                    }

                    // 身份证号码
                    if (isFieldExist("number") && HRStringUtils.isNotEmpty(result.getIdNum())) {
                        // The number is written last among the fields this method fills.
                        this.getModel().setValue("number", result.getIdNum());
                    }
                }
            }
        } finally {
            this.getView().hideLoading();
        }
    }


    /**
     * 从证件反面OCR中填充信息至表单中
     *
     * @param url 图片地址
     */
    private void refreshFieldFromReverseOcr(String url) {
        this.getView()
                .showLoading(
                        new LocaleString(ResManager.loadKDString("“证件内容智能识别中，请稍候。", "PercreDrawPlugin_41", "hr-hspm-formplugin")));
        try {
            // Same flow as the front-image fill: loading mask, OCR call, then null or error-code
            // handling, with the mask removed in finally.
            AlgoResultData data = ServiceFactory.getService(IHspmOcrService.class)
                    .distinguishOcrImage(this.getView().getEntityId(), "OPM-IDCardFront", url);
            if (data == null) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("OCR识别失败，无法填充字段。", "PercreDrawPlugin_35", "hr-hspm-formplugin"));
            } else {
                if (data.getErrorCode() != 0) {
                    this.getView().showErrorNotification(data.getDescription());
                } else {
                    // 将识别结果转换为证件对象
                    IdCardFrontResult result = SerializationUtils
                            .fromJsonString(SerializationUtils.toJsonString(data.getData()), IdCardFrontResult.class);

                    // 签发机关
                    if (HRStringUtils.isNotEmpty(result.getAuthority()) && isFieldExist("issuingauthor")) {
                        this.getModel().setValue("issuingauthor", result.getAuthority());
                    }

                    // 证件签发/到期日期
                    boolean isNeedSet = HRStringUtils.isNotEmpty(result.getValidDate())
                            && (isFieldExist("issuedate") || isFieldExist("expirationdate"));
                    if (isNeedSet) {
                        // The text is split at its first '-'. Two 10-character dates in
                        // "yyyy.MM.dd" form give sepIndex 10, so substring(0, 10) is the issue
                        // date and substring(11) is the expiry date. A value with no '-' or a
                        // leading '-' sets neither.
                        int sepIndex = result.getValidDate().indexOf('-');

                        if (sepIndex > 0) {

                            Date issueDate = null;
                            Date expirationDate = null;
                            try {
                                // The issue date is parsed first, so if only the second part
                                // fails, the issue date is still applied after the error is
                                // logged.
                                issueDate =
                                        HspmDateUtils.parseDate(result.getValidDate().substring(0, sepIndex), "yyyy.MM.dd");
                                expirationDate = HspmDateUtils
                                        .parseDate(result.getValidDate().substring(sepIndex + 1), "yyyy.MM.dd");
                            } catch (ParseException parseException) {
                                logger.error("parse date error, validDate: {}", result.getValidDate(), parseException);
                            }
                            if (issueDate != null && isFieldExist("issuedate")) {
                                this.getModel().setValue("issuedate", issueDate);
                            }

                            if (expirationDate != null && isFieldExist("expirationdate")) {
                                this.getModel().setValue("expirationdate", expirationDate);
                            }

                        }
                    }
                }
            }

        } finally {
            this.getView().hideLoading();
        }
    }
}
