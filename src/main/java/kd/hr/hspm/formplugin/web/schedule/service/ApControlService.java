/*
 * Turns a field descriptor from a form template into a platform metadata control (Field), so that
 * a form can be drawn at runtime. createField (web) and createMobileField (mobile) switch on the
 * descriptor's property class simple name and hand off to one private builder per control type.
 * Each builder creates a new control, copies the key and the required flag, often copies the
 * display name, and adds a localized placeholder when the descriptor asks for one. Some builders
 * add rules chosen by field key, such as value ranges, zero display, a maximum date or multi-line
 * editing. Apart from the constant zero-display key set, no state is shared between calls.
 */
package kd.hr.hspm.formplugin.web.schedule.service;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.org.OrgViewSchemeProp;
import kd.bos.ext.hr.metadata.field.QueryField;
import kd.bos.ext.metadata.entity.businessfield.I18nNameField;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AddressField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.CityField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.commonfield.AdminDivisionField;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.entity.commonfield.TelephoneField;
import kd.bos.metadata.entity.commonfield.TextAreaField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.common.dto.DrawFormFieldDto;
import kd.sdk.hr.hspm.common.utils.CommonUtil;
import kd.sdk.hr.hspm.common.utils.HspmDateUtils;

/**
 * 动态表单的每个字段数据根据模板配置生成表单控件属性 ApControlService
 */
@Deprecated
public class ApControlService {

    /**
     * 用于做特殊判端，当为0时不显示的字段值
     */
    private static final Set<String> ZERO_NOT_SHOW = Collections.unmodifiableSet(Sets.newHashSet("period", "classhour", "trainlength",
            "score", "cost", "projectlenth"));

    /**
     * 创建字段AP属性
     *
     * @param drawFormField
     * @return
     */
    public Field createField(DrawFormFieldDto drawFormField) {
        // Any class name not listed leaves field null, so callers must check the result before
        // placing it on a form. On the web, CityProp gets its own city control, TextAreaProp
        // becomes a single-line text control, and MuliLangTextProp becomes a multilingual text
        // control; the mobile variant handles all three differently.
        Field field;
        // This is a switch on a String, so a null class name throws NullPointerException instead
        // of falling to the default branch.
        switch (drawFormField.getClassSimpleName()) {
            // 基础资料控件
            case "BasedataProp":
            case "CurrencyProp":
                // Base data and currency share one picker builder; which entity the picker lists
                // comes only from the descriptor's base entity id.
                field = customBaseDataControlAp(drawFormField);
                break;
            case "CityProp":
                // Only the web path uses the dedicated city builder.
                field = customCityFieldAp(drawFormField);
                break;
            // 查询过滤字段
            case "QueryProp":
                field = queryField(drawFormField);
                break;
            // 多基础资料控件
            case "MulBasedataProp":
                field = customMulitBaseDataControlAp(drawFormField);
                break;
            // 文本控件
            case "TextProp":
            case "TextAreaProp":
                field = customTextControlAp(drawFormField);
                break;
            case "AddressProp":
                field = customAddressControlAp(drawFormField);
                break;
            // 名称控件
            case "I18nNameProp":
                field = customNameControlAp(drawFormField);
                break;
            // 长整形及bigint共用
            case "LongProp":
            case "BigIntProp":
                field = customBigIntControlAp(drawFormField);
                break;
            // 小数控件
            case "DecimalProp":
                field = customDecimalControlAp(drawFormField);
                break;
            // 日期控件
            case "DateProp":
                field = customDateControlAp(drawFormField);
                break;
            // 复选框控件
            case "BooleanProp":
                field = customCheckBoxControlAp(drawFormField);
                break;
            // 下拉框控件
            case "ComboProp":
                field = customComboControlAp(drawFormField);
                break;
            // 整形控件
            case "IntegerProp":
                field = customIntegerControlAp(drawFormField);
                break;
            // 多语言文本控件
            case "MuliLangTextProp":
                field = customMulilangTextControlAp(drawFormField);
                break;
            // 行政省市区控件
            case "AdminDivisionProp":
                field = customAdminDivisionControlAp(drawFormField);
                break;
            // 图片控件
            case "PictureProp":
                field = customPicControlAp(drawFormField);
                break;
            // 附件控件
            case "AttachmentProp":
                field = customAttachmentControlAp(drawFormField);
                break;
            case "OrgProp":
            case "MainOrgProp":
                field = customOrgControlAp(drawFormField);
                break;
            // Unsupported property types yield null rather than an exception.
            default:
                field = null;
        }
        return field;
    }

    /**
     * 创建字段AP属性
     *
     * @param drawFormField
     * @return
     */
    public Field createMobileField(DrawFormFieldDto drawFormField) {
        Field field;
        // Unlike the web switch, CityProp falls through to the generic base data picker here, and
        // text areas and multilingual text share one branch below.
        switch (drawFormField.getClassSimpleName()) {
            // 基础资料控件
            case "BasedataProp":
            case "CityProp":
            case "CurrencyProp":
                field = customBaseDataControlAp(drawFormField);
                break;
            // 查询过滤字段
            case "QueryProp":
                field = queryField(drawFormField);
                break;
            // 多基础资料控件
            case "MulBasedataProp":
                field = customMulitBaseDataControlAp(drawFormField);
                break;
            // 文本控件
            case "TextProp":
                field = customTextControlAp(drawFormField);
                break;
            case "AddressProp":
                field = customAddressControlAp(drawFormField);
                break;
            // 名称控件
            case "I18nNameProp":
                field = customNameControlAp(drawFormField);
                break;
            // 长整形及bigint共用
            case "LongProp":
            case "BigIntProp":
                field = customBigIntControlAp(drawFormField);
                break;
            // 小数控件
            case "DecimalProp":
                field = customDecimalControlAp(drawFormField);
                break;
            // 日期控件
            case "DateProp":
                field = customDateControlAp(drawFormField);
                break;
            // 复选框控件
            case "BooleanProp":
                field = customCheckBoxControlAp(drawFormField);
                break;
            // 下拉框控件
            case "ComboProp":
                field = customComboControlAp(drawFormField);
                break;
            // 整形控件
            case "IntegerProp":
                field = customIntegerControlAp(drawFormField);
                break;
            // 多行文本及多语言文本控件
            case "TextAreaProp":
            case "MuliLangTextProp":
                // This is a substring test on the key. For example, a key ending in "-description"
                // gets a TextAreaField, and any other key goes through customTextControlAp, so a
                // multilingual property on mobile is edited as plain text.
                if (drawFormField.getField().contains("description")) {
                    field = customMultiTextControlAp(drawFormField);
                } else {
                    field = customTextControlAp(drawFormField);

                }
                break;
            // 行政省市区控件
            case "AdminDivisionProp":
                field = customAdminDivisionControlAp(drawFormField);
                break;
            // 图片控件
            case "PictureProp":
                field = customPicControlAp(drawFormField);
                break;
            // 附件控件
            case "AttachmentProp":
                field = customAttachmentControlAp(drawFormField);
                break;
            case "OrgProp":
            case "MainOrgProp":
                field = customOrgControlAp(drawFormField);
                break;
            default:
                field = null;
        }
        return field;
    }

    /**
     * The id and the key are both the field key, and the control displays and searches by "name".
     * No display name or placeholder is set here, unlike the generic base data builder.
     */
    private Field customCityFieldAp(DrawFormFieldDto drawFormField) {
        String apKey = drawFormField.getField();

        CityField cityField = new CityField();
        cityField.setId(apKey);
        cityField.setKey(apKey);
        cityField.setDisplayProp("name");
        cityField.setEditSearchProp("name");
        cityField.setMustInput(drawFormField.isMustInput());
        cityField.setViewDetail(false);

        return cityField;
    }

    private Field customAddressControlAp(DrawFormFieldDto drawFormField) {
        AddressField addressField = new AddressField();
        addressField.setKey(drawFormField.getField());
        addressField.setMustInput(drawFormField.isMustInput());
        addressField.setName(new LocaleString(drawFormField.getName()));
        // Placeholders come from two resource keys: ApControlService_0 ("please enter") for typed
        // input and ApControlService_1 ("please select") for pickers and combos. They are added
        // only when the descriptor's hasEmptyText is true.
        if (drawFormField.hasEmptyText()) {
            addressField.setEmptyText(new LocaleString(ResManager.loadKDString("请输入", "ApControlService_0", "hr-hspm-formplugin",  new Object[0])));
        }
        return addressField;
    }

    private Field customNameControlAp(DrawFormFieldDto drawFormField) {
        I18nNameField nameField = new I18nNameField();
        nameField.setKey(drawFormField.getField());
        nameField.setMustInput(drawFormField.isMustInput());
        nameField.setName(new LocaleString(drawFormField.getName()));
        // A new, empty EntityMetadata is attached rather than one read from the metadata store.
        nameField.setEntityMetadata(new EntityMetadata());
        nameField.setSimpleModeId(true);
        if (drawFormField.hasEmptyText()) {
            nameField.setEmptyText(new LocaleString(ResManager.loadKDString("请输入", "ApControlService_0", "hr-hspm-formplugin",  new Object[0])));
        }
        return nameField;
    }

    private Field queryField(DrawFormFieldDto drawFormField) {
        QueryField queryField = new QueryField();
        queryField.setName(new LocaleString(drawFormField.getName()));
        // The descriptor's base entity id is used as an entity number. It is also resolved through
        // MetadataDao to the form's metadata id, and both values are set on the control.
        queryField.setBaseEntityNumber(drawFormField.getBaseEntityId());
        String entityId = MetadataDao.getIdByNumber(drawFormField.getBaseEntityId(), MetaCategory.Form);
        queryField.setBaseEntityId(entityId);
        queryField.setKey(drawFormField.getField());
        queryField.setId(drawFormField.getField());
        queryField.setDisplayStyle(drawFormField.getDisplayStyle());
        queryField.setDisplayProp("name");
        queryField.setEditSearchProp("name");
        queryField.setMustInput(drawFormField.isMustInput());
        queryField.setViewDetail(false);
        if (drawFormField.hasEmptyText()) {
            queryField.setEmptyText(new LocaleString(ResManager.loadKDString("请输入", "ApControlService_0", "hr-hspm-formplugin",  new Object[0])));
        }
        return queryField;
    }

    private Field customBaseDataControlAp(DrawFormFieldDto drawFormField) {
        BasedataField basedataField = new BasedataField();
        basedataField.setName(new LocaleString(drawFormField.getName()));
        // The descriptor value is passed straight through as the entity id, with no MetadataDao
        // lookup as in queryField.
        basedataField.setBaseEntityId(drawFormField.getBaseEntityId());
        basedataField.setId(drawFormField.getField());
        basedataField.setKey(drawFormField.getField());
        basedataField.setDisplayStyle(drawFormField.getDisplayStyle());
        basedataField.setDisplayProp("name");
        basedataField.setEditSearchProp("name");
        basedataField.setMustInput(drawFormField.isMustInput());
        basedataField.setViewDetail(false);
        if (drawFormField.hasEmptyText()) {
            basedataField.setEmptyText(new LocaleString(ResManager.loadKDString("请选择", "ApControlService_1", "hr-hspm-formplugin",  new Object[0])));
        }
        return basedataField;
    }

    private Field customMulitBaseDataControlAp(DrawFormFieldDto drawFormField) {
        MulBasedataField basedataField = new MulBasedataField();
        basedataField.setBaseEntityId(drawFormField.getBaseEntityId());
        basedataField.setId(drawFormField.getField());
        basedataField.setKey(drawFormField.getField());

        // Auto-listing and lookup-list caching are turned on, and the label hyperlink is turned
        // off, for every multi base data control.
        basedataField.setAllowAutoList(true);
        basedataField.setFieldName(drawFormField.getField());
        basedataField.setCacheLookUpList(true);
        basedataField.setLableHyperlink(false);

        basedataField.setMustInput(drawFormField.isMustInput());
        basedataField.setAllowAutoList(true);
        basedataField.setEntityMetadata(new EntityMetadata());
        basedataField.setOrgFuncs(drawFormField.getField());
        if (drawFormField.hasEmptyText()) {
            basedataField.setEmptyText(new LocaleString(ResManager.loadKDString("请选择", "ApControlService_1", "hr-hspm-formplugin",  new Object[0])));
        }
        return basedataField;
    }

    private Field customTextControlAp(DrawFormFieldDto drawFormField) {

        String field = drawFormField.getField();
        // Only these two exact keys become telephone controls with validation turned on. Any other
        // text key, including other phone-like ones, becomes a plain TextField.
        if ("hrpi_percontact-phone".equals(field) || "hrpi_percontact-otherphone".equals(field)) {
            TelephoneField telephoneField = new TelephoneField();
            telephoneField.setKey(drawFormField.getField());
            telephoneField.setMustInput(drawFormField.isMustInput());
            telephoneField.setValidateRule(true);
            telephoneField.setName(new LocaleString(drawFormField.getName()));
            if (drawFormField.hasEmptyText()) {
                telephoneField.setEmptyText(new LocaleString(ResManager.loadKDString("请输入", "ApControlService_0", "hr-hspm-formplugin",  new Object[0])));
            }
            return telephoneField;
        }
        TextField textField = new TextField();
        textField.setKey(drawFormField.getField());
        textField.setMustInput(drawFormField.isMustInput());
        textField.setName(new LocaleString(drawFormField.getName()));
        // An empty or null size leaves the length unlimited. A non-numeric size string makes
        // Integer.parseInt throw NumberFormatException, which stops the whole control from being
        // built.
        if (HRStringUtils.isNotEmpty(drawFormField.getMaxSize())) {
            textField.setMaxLength(Integer.parseInt(drawFormField.getMaxSize()));
        }
        if (HRStringUtils.isNotEmpty(drawFormField.getMinSize())) {
            textField.setMinLength(Integer.parseInt(drawFormField.getMinSize()));
        }
        if (drawFormField.hasEmptyText()) {
            textField.setEmptyText(new LocaleString(ResManager.loadKDString("请输入", "ApControlService_0", "hr-hspm-formplugin",  new Object[0])));
        }
        return textField;
    }

    /**
     * Reached only from the mobile path for keys containing "description". No length limits are
     * copied from the descriptor.
     */
    private Field customMultiTextControlAp(DrawFormFieldDto drawFormField) {
        String field = drawFormField.getField();

        TextAreaField textField = new TextAreaField();
        textField.setKey(drawFormField.getField());
        textField.setMustInput(drawFormField.isMustInput());
        textField.setName(new LocaleString(drawFormField.getName()));
        if (drawFormField.hasEmptyText()) {
            textField.setEmptyText(new LocaleString(ResManager.loadKDString("请输入", "ApControlService_0", "hr-hspm-formplugin",  new Object[0])));
        }
        return textField;
    }

    private Field customBigIntControlAp(DrawFormFieldDto drawFormField) {
        BigIntField bigIntField = new BigIntField();
        String field = drawFormField.getField();
        bigIntField.setKey(field);
        // Membership in ZERO_NOT_SHOW is tested by exact key. For example, "score" keeps the
        // control's default zero display, while a prefixed key such as "x-score" is not in the set
        // and gets setZeroShow(true).
        if (!ZERO_NOT_SHOW.contains(field)) {
            bigIntField.setZeroShow(true);
        }
        bigIntField.setMustInput(drawFormField.isMustInput());
        if (drawFormField.hasEmptyText()) {
            bigIntField.setEmptyText(new LocaleString(ResManager.loadKDString("请输入", "ApControlService_0", "hr-hspm-formplugin",  new Object[0])));
        }
        return bigIntField;
    }

    private Field customDecimalControlAp(DrawFormFieldDto drawFormField) {
        DecimalField decimalField = new DecimalField();
        String field = drawFormField.getField();
        decimalField.setKey(field);
        decimalField.setMustInput(drawFormField.isMustInput());
        // Precision 23 with scale 2 allows up to 23 digits in total, two of them after the decimal
        // point.
        decimalField.setPrecision(23);
        decimalField.setScale(2);
        if (!ZERO_NOT_SHOW.contains(field)) {
            decimalField.setZeroShow(true);
        }

        // "[0,]" sets a lower bound of 0 and no upper bound. Both checks match by substring, so
        // any key containing "servicelen" gets this range.
        if (drawFormField.getField().contains("entservicelen")) {
            decimalField.setDataScope("[0,]");
        }
        if (drawFormField.getField().contains("servicelen")) {
            decimalField.setDataScope("[0,]");
        }
        // Adjustment-time keys are limited to -50 through 50, and the prompt states that range.
        if (drawFormField.getField().contains("adjustcomtime")||drawFormField.getField().contains("adjustworktime")) {
            decimalField.setDataScope("[-50,50]");
            decimalField.setEmptyText(new LocaleString(ResManager.loadKDString("请输入[-50,50]的数值。", "ApControlService_3", "hr-hspm-formplugin", new Object[0])));
        }

        // This runs after the range prompt above. When hasEmptyText is true, the generic "please
        // enter" text replaces the [-50,50] prompt.
        if (drawFormField.hasEmptyText()) {
            decimalField.setEmptyText(new LocaleString(ResManager.loadKDString("请输入", "ApControlService_0", "hr-hspm-formplugin",  new Object[0])));
        }
        return decimalField;
    }

    private Field customDateControlAp(DrawFormFieldDto drawFormField) {
        DateField dateField = new DateField();
        dateField.setKey(drawFormField.getField());
        dateField.setMustInput(drawFormField.isMustInput());
        dateField.setId(drawFormField.getField());

        // 开始服务日期最大只能选到前一天
        if (drawFormField.getField().contains("beginservicedate")) {
            // The limit is the day before the moment the control is built, formatted as a string,
            // so it stays fixed for as long as that control definition is reused.
            dateField.setMaxDate(HRDateTimeUtils.format(HspmDateUtils.addDay(new Date(), -1L)));
        }

        if (drawFormField.hasEmptyText()) {
            dateField.setEmptyText(new LocaleString(ResManager.loadKDString("请输入", "ApControlService_0", "hr-hspm-formplugin",  new Object[0])));
        }
        return dateField;
    }

    /**
     * Check boxes never get a placeholder, and their show style is always 0.
     */
    private Field customCheckBoxControlAp(DrawFormFieldDto drawFormField) {

        CheckBoxField checkBoxField = new CheckBoxField();
        checkBoxField.setKey(drawFormField.getField());
        checkBoxField.setShowStyle(0);
        checkBoxField.setMustInput(drawFormField.isMustInput());

        return checkBoxField;
    }

    private Field customComboControlAp(DrawFormFieldDto drawFormField) {

        ComboField comboField = new ComboField();
        comboField.setKey(drawFormField.getField());
        // The selectable items come entirely from the descriptor's combo item list; nothing is
        // added or filtered here.
        comboField.setItems(drawFormField.getComboItemList());
        comboField.setMustInput(drawFormField.isMustInput());
        if (drawFormField.hasEmptyText()) {
            comboField.setEmptyText(new LocaleString(ResManager.loadKDString("请选择", "ApControlService_1", "hr-hspm-formplugin",  new Object[0])));
        }
        return comboField;
    }

    private Field customIntegerControlAp(DrawFormFieldDto drawFormField) {
        IntegerField integerField = new IntegerField();
        String field = drawFormField.getField();
        integerField.setKey(field);
        integerField.setMustInput(drawFormField.isMustInput());
        if (!ZERO_NOT_SHOW.contains(field)) {
            integerField.setZeroShow(true);
        }
        // This is an exact key match. "[1,]" sets the lower bound to 1, so a children count of 0
        // falls outside the allowed range.
        if (drawFormField.getField().equals("childrennumber")) {
            integerField.setDataScope("[1,]");
        }

        integerField.setName(new LocaleString(drawFormField.getName()));
        if (drawFormField.hasEmptyText()) {
            integerField.setEmptyText(new LocaleString(ResManager.loadKDString("请输入", "ApControlService_0", "hr-hspm-formplugin",  new Object[0])));
        }
        return integerField;
    }

    private Field customMulilangTextControlAp(DrawFormFieldDto drawFormField) {
        MuliLangTextField muliLangTextField = new MuliLangTextField();
        muliLangTextField.setKey(drawFormField.getField());
        // The control starts with an empty default and single-line editing. Only keys returned by
        // CommonUtil.fullLineField() are switched to multi-line further down.
        muliLangTextField.setDefValue("");
        muliLangTextField.setMutiLine(false);
        muliLangTextField.setMustInput(drawFormField.isMustInput());

        String maxSize = drawFormField.getMaxSize();
        if (HRStringUtils.isNotEmpty(maxSize)) {
            muliLangTextField.setMaxLength(Integer.parseInt(maxSize));
        }
        if (drawFormField.hasEmptyText()) {
            muliLangTextField.setEmptyText(new LocaleString(ResManager.loadKDString("请输入", "ApControlService_0", "hr-hspm-formplugin",  new Object[0])));
        }

        // 整行显示的字段改为多行
        if (CommonUtil.fullLineField().contains(drawFormField.getField())) {
            muliLangTextField.setMutiLine(true);
        }

        return muliLangTextField;
    }

    private Field customAdminDivisionControlAp(DrawFormFieldDto drawFormField) {
        AdminDivisionField adminDivisionField = new AdminDivisionField();
        adminDivisionField.setKey(drawFormField.getField());
        adminDivisionField.setMustInput(drawFormField.isMustInput());
        if (drawFormField.hasEmptyText()) {
            adminDivisionField.setEmptyText(new LocaleString(ResManager.loadKDString("请输入", "ApControlService_0", "hr-hspm-formplugin",  new Object[0])));
        }
        return adminDivisionField;
    }

    /**
     * Picture and attachment controls never get a placeholder.
     */
    private Field customPicControlAp(DrawFormFieldDto drawFormField) {
        PictureField picField = new PictureField();
        picField.setKey(drawFormField.getField());
        picField.setMustInput(drawFormField.isMustInput());
        picField.setName(new LocaleString(drawFormField.getName()));
        return picField;
    }

    private Field customAttachmentControlAp(DrawFormFieldDto drawFormField) {
        AttachmentField attachmentField = new AttachmentField();
        attachmentField.setKey(drawFormField.getField());
        attachmentField.setMustInput(drawFormField.isMustInput());
        attachmentField.setName(new LocaleString(drawFormField.getName()));
        // As in the name builder, an empty EntityMetadata is attached instead of metadata read
        // from the store.
        attachmentField.setEntityMetadata(new EntityMetadata());
        return attachmentField;
    }

    private Field customOrgControlAp(DrawFormFieldDto drawFormField) {
        OrgField orgField = new OrgField();
        orgField.setKey(drawFormField.getField());
        // Each org control costs two metadata lookups: one resolves the "hspm_ermanfile" number to
        // an id, and the next reads that entity's metadata to attach to the control.
        String id = MetadataDao.getIdByNumber("hspm_ermanfile", MetaCategory.Entity);
        // The org picker always lists the "bos_org" entity, whatever base entity the descriptor
        // carries.
        orgField.setBaseEntityId("bos_org");
        orgField.setId(drawFormField.getField());
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readMeta(id, MetaCategory.Entity);
        orgField.setEntityMetadata(entityMetadata);
        orgField.setMustInput(drawFormField.isMustInput());
        // A new default view scheme is attached. The function code "25" passed to setOrgFuncs
        // below is fixed for every org field.
        OrgViewSchemeProp orgViewSchemeProp = new OrgViewSchemeProp();

        orgField.setOrgViewScheme(orgViewSchemeProp);
        orgField.setOrgFuncs("25");

        orgField.setName(new LocaleString(drawFormField.getName()));

        if (drawFormField.hasEmptyText()) {
            orgField.setEmptyText(new LocaleString(ResManager.loadKDString("请选择", "ApControlService_1", "hr-hspm-formplugin",  new Object[0])));
        }

        return orgField;
    }

}
