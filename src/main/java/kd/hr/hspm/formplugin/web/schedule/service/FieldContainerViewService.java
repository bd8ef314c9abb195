/*
 * Builds layout metadata trees of FlexPanelAp, FieldAp, LabelAp, VectorAp and AttachmentPanelAp
 * for one group of personnel-record fields, each field described by a DrawFormFieldDto. Each
 * redraw entry point creates the group container with ApCreateUtils.createOriginalFlexAp and
 * styles it for its client (PC view, PC picture, mobile view, mobile edit or PC edit). It then
 * sends type "perattach" to attachment and picture drawing and every other type to a field-row
 * builder for that client. The field builders collect AttachmentProp entries separately and append
 * their panels after the field rows. When a bill array and a data id are passed, the status
 * helpers match the bill's entryentity rows to each field and mark it with a label, colour or icon
 * chosen by the bill status codes B, G and D. Several steps change the caller's DrawFormFieldDto
 * objects (lock, full-line flag), so those changes stay visible to the caller after the call.
 */
package kd.hr.hspm.formplugin.web.schedule.service;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.form.IFormView;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.sdk.hr.hspm.common.dto.DrawFormFieldDto;
import kd.sdk.hr.hspm.common.enums.ClientTypeEnum;
import kd.sdk.hr.hspm.common.utils.CommonUtil;
import kd.hr.hspm.formplugin.web.schedule.utils.ApCreateUtils;

/**
 * 字段容器ap服务
 */
@Deprecated
public class FieldContainerViewService {

    /**
     * 880 宽的单页面
     */
    public static final Set<String> BIG_880_FLEX = Collections.unmodifiableSet(
            Sets.newHashSet("hspm_managingscope_dg", "hspm_empentrel_dg", "hspm_empposorgrel_dg",
                    "hspm_empjobrel_dg",
                    "hspm_empnonentrel_dg", "hspm_languageskills_dg", "hspm_familymemb_dg", "hspm_perpractqual_dg",
                    "hspm_emptrainfile_dg", "hspm_perprotitle_dg", "hspm_rsmpatinv_dg", "hspm_preworkexp_dg",
                    "hspm_empproexp_dg", "hspm_emrgcontact_dg", "hspm_perocpqual_dg", "hspm_perrprecord_dg",
                    "hspm_laborrelrecord_dg", "hspm_managingscope_pdg", "hspm_empentrel_pdg", "hspm_empposorgrel_pdg",
                    "hspm_empjobrel_pdg", "hspm_empnonentrel_pdg", "hspm_languageskills_pdg", "hspm_familymemb_pdg",
                    "hspm_perpractqual_pdg", "hspm_emptrainfile_pdg", "hspm_perprotitle_pdg", "hspm_rsmpatinv_pdg",
                    "hspm_preworkexp_pdg", "hspm_empproexp_pdg", "hspm_emrgcontact_pdg", "hspm_perocpqual_pdg",
                    "hspm_perrprecord_pdg", "hspm_laborrelrecord_pdg", "hspm_percre_pdg"));


    /**
     * 600 宽的单页面
     */
    public static final Set<String> MIDDLE_600_FLEX = Collections.unmodifiableSet(
            Sets.newHashSet("hspm_rsmproskl_dg", "hspm_peraddress_dg", "hspm_workcalenrel_dg",
                    "hspm_rsmproskl_pdg", "hspm_peraddress_pdg", "hspm_workcalenrel_pdg"));


    /**
     * 600 宽的单页面（特殊样式）
     */
    public static final Set<String> MIDDLE_600_SPEC_FLEX = Collections.unmodifiableSet(
            Sets.newHashSet("hspm_fertilityinfo_dg", "hspm_perhobby_dg", "hspm_fertilityinfo_pdg", "hspm_perhobby_pdg"));


    /**
     * Draws a group for the PC view. The key and name become the container's key and caption.
     * diffMap and fieldsetPanelAp only reach the field path, where they decide margins and whether
     * rows go into a panel shared by several groups; the "perattach" path ignores both.
     */
    public FlexPanelAp redrawAdconAp(List<DrawFormFieldDto> drawFormFieldList, String key, String name, String type,
                                     Map<String, Object> diffMap, IFormView view, FlexPanelAp fieldsetPanelAp) {
        // 重绘单据云模型flex
        FlexPanelAp flexAp = ApCreateUtils.createOriginalFlexAp(key, name);
        // Visible overflow lets field content that extends past the container's box, such as the
        // negative-margin probation unit below, still show instead of being cut off.
        flexAp.setOverflow("visible");
        // The attachment path passes no data id or bill, so pictures drawn here never get review
        // status marks; the early return skips the field-drawing branch.
        if ("perattach".equals(type)) {
            drawAttachmentPanelAp(drawFormFieldList, flexAp, view);
            return flexAp;
        } else {
            redrawFieldAp(flexAp, key, drawFormFieldList, name, diffMap, view, fieldsetPanelAp);
        }
        return flexAp;

    }

    /**
     * 证件图片容器：类型 perattach 画图片（带数据的审核状态），其余类型同 redrawAdconAp 画字段
     */
    public FlexPanelAp redrawAdconApForPic(DynamicObject[] dyArray, List<DrawFormFieldDto> drawFormFieldList, String key, String name, String type,
                                           Map<String, Object> diffMap, IFormView view, FlexPanelAp fieldsetPanelAp, Long dataid, String groupNumber) {
        FlexPanelAp flexAp = ApCreateUtils.createOriginalFlexAp(key, name);
        flexAp.setOverflow("visible");
        if ("perattach".equals(type)) {
            // Unlike redrawAdconAp, this passes the data id, group number and bill array, so face
            // and reverse images on PC file pages can carry review status icons.
            drawAttachmentPanelApForPC(drawFormFieldList, flexAp, view, dataid, groupNumber, dyArray);
        } else {
            redrawFieldAp(flexAp, key, drawFormFieldList, name, diffMap, view, fieldsetPanelAp);
        }
        return flexAp;
    }

    /**
     * Mobile view group: a full-width white card stacked in a column, with 12px below it to
     * separate it from the next card and 6px padding above and below its rows.
     */
    public FlexPanelAp redrawAdconApMobile(DynamicObject[] dyArray, IFormView view, List<DrawFormFieldDto> drawFormFieldList, String key, String name, String type, Long dataid, String groupNumber) {
        FlexPanelAp flexAp = ApCreateUtils.createOriginalFlexAp(key, name);
        flexAp.setGrow(1);
        flexAp.setShrink(1);
        flexAp.setDirection("column");
        flexAp.setBackColor("#FFFFFF");
        flexAp.setWidth(new LocaleString("100%"));
        flexAp.setOverflow("visible");
        Style style = new Style();
        Margin margin = new Margin();
        Padding padding = new Padding();
        margin.setBottom("12px");
        padding.setBottom("6px");
        padding.setTop("6px");
        style.setMargin(margin);
        style.setPadding(padding);
        flexAp.setStyle(style);
        // Attachments on mobile view reuse the PC attachment drawing, so their panels get the PC
        // padding from drawAttachmentAp and no status marks.
        if ("perattach".equals(type)) {
            drawAttachmentPanelAp(drawFormFieldList, flexAp, view);
        } else {
            redrawFieldApMobile(dyArray, view, flexAp, key, drawFormFieldList, name, dataid, groupNumber);
        }
        return flexAp;
    }

    /**
     * Mobile edit group: a full-width white column card with a 13px bottom margin and no padding,
     * because each row draws its own bottom border; auto overflow lets long content scroll.
     */
    public FlexPanelAp redrawAdconApMobileEdit(DynamicObject[] dyArray, IFormView view, List<DrawFormFieldDto> drawFormFieldList, String key, String name, String type, Long dataid, String groupNumber, String status) {
        FlexPanelAp flexAp = ApCreateUtils.createOriginalFlexAp(key, name);
        flexAp.setGrow(1);
        flexAp.setShrink(1);
        flexAp.setDirection("column");
        flexAp.setBackColor("#FFFFFF");
        flexAp.setWidth(new LocaleString("100%"));
        flexAp.setOverflow("auto");
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("13px");
        style.setMargin(margin);
        flexAp.setStyle(style);
        if ("perattach".equals(type)) {
            // With no data id passed, pictures here show no review status even while editing.
            drawAttachmentPanelAp(drawFormFieldList, flexAp, view);
        } else {
            redrawFieldApMobileEdit(dyArray, view, flexAp, key, drawFormFieldList, name, dataid, groupNumber, status);
        }
        return flexAp;
    }


    /**
     * PC edit group: a full-width white row that neither grows nor shrinks and centres its
     * children on both axes.
     */
    public FlexPanelAp redrawAdconApPCEdit(DynamicObject[] dyArray, IFormView view, List<DrawFormFieldDto> drawFormFieldList, String key, String name, String type, Long dataid, String groupNumber, String status) {
        FlexPanelAp flexAp = ApCreateUtils.createOriginalFlexAp(key, name);
        flexAp.setGrow(0);
        flexAp.setShrink(0);
        flexAp.setDirection("row");
        flexAp.setBackColor("#FFFFFF");
        flexAp.setWidth(new LocaleString("100%"));
        flexAp.setOverflow("auto");
        flexAp.setAlignItems("center");
        flexAp.setJustifyContent("center");
        if ("perattach".equals(type)) {
            // The attachment path gets the data id and bill, so face and reverse images can show
            // status icons on PC file pages.
            drawAttachmentPanelApForPC(drawFormFieldList, flexAp, view, dataid, groupNumber, dyArray);
        } else {
            redrawFieldApPCEdit(dyArray, view, flexAp, key, drawFormFieldList, name, dataid, groupNumber, status);
        }
        return flexAp;
    }

    /**
     * Sets the group container's margin and may restyle the inner field panel. The dialog branch
     * runs only when diffMap has entries, isdia is true and isEdu is absent. isdia is cast to
     * Boolean and unboxed, so a non-empty diffMap without that key throws a NullPointerException.
     */
    private void setMarginLef(Map<String, Object> diffMap, FlexPanelAp flexAp, FlexPanelAp fieldsetPanelAp, IFormView view) {
        Style style = new Style();
        Margin margin = new Margin();
        if (diffMap != null && diffMap.size() > 0
                && (Boolean) diffMap.get("isdia")
                && diffMap.get("isEdu") == null) {
            // With an empty specialcard the margin stays empty and the field panel is left as is.
            // With a specialcard, the field panel lays out its items in a row, centred both ways.
            if (HRStringUtils.isEmpty((String) diffMap.get("specialcard"))) {
                if (HRStringUtils.isEmpty((String) diffMap.get("card"))) {
                }
            } else {
                fieldsetPanelAp.setJustifyContent("center");
                fieldsetPanelAp.setAlignItems("center");
                fieldsetPanelAp.setDirection("row");
            }
        } else {
            // Outside the dialog case, only forms that are not the main form get the 1px left,
            // 16px right and 8px bottom margin; the main form keeps an empty margin.
            boolean main = AttacheHandlerService.getInstance().judgeIsMain(view.getFormShowParameter());
            if (!main) {
                margin.setLeft("1px");
                margin.setRight("16px");
                margin.setBottom("8px");
            }
        }
        // The container's style is replaced by a new Style that holds only this margin.
        style.setMargin(margin);
        flexAp.setStyle(style);
    }

    /**
     * Builds the PC view rows. On the main form, when a shared panel is passed in, field controls
     * go into that shared panel's item list, so fields from several groups collect there and this
     * group's own inner panel stays empty. Attachment fields are held back and drawn after the
     * inner panel.
     */
    private void redrawFieldAp(FlexPanelAp flexAp, String key, List<DrawFormFieldDto> drawFormFieldList, String name, Map<String, Object> diffMap, IFormView view, FlexPanelAp totalFieldsetPanelAp) {
        FlexPanelAp fieldsetPanelAp = ApCreateUtils.createFieldPanelAp(key + "_");
        List<ControlAp<?>> list = fieldsetPanelAp.getItems();
        boolean main = AttacheHandlerService.getInstance().judgeIsMain(view.getFormShowParameter());
        if (main && totalFieldsetPanelAp != null) {
            list = totalFieldsetPanelAp.getItems();
        }
        List<DrawFormFieldDto> attachDto = new ArrayList<>();
        for (DrawFormFieldDto drawFormField : drawFormFieldList) {
            // The form status comes from the custom parameter cus_status and is read again for
            // each field.
            String status = (String) view.getFormShowParameter().getCustomParam("cus_status");
            String lock = drawFormField.getLock();
            String field = drawFormField.getField();
            String classSimpleName = drawFormField.getClassSimpleName();
            // Only while adding a new record ("cus_addnew") is a field locked with "edit" switched
            // to lock "new"; every other status keeps the field's own lock.
            boolean editFlag = "cus_addnew".equals(status) && "edit".equals(lock);
            if ("AttachmentProp".equals(classSimpleName)) {
                if (editFlag) {
                    // temp is the same DTO object, so the caller's list keeps lock "new" after
                    // this call, and drawAttachmentAp later maps it to "view,new".
                    DrawFormFieldDto temp = drawFormField;
                    temp.setLock("new");
                }
                attachDto.add(drawFormField);
            } else {
                // Fields listed by CommonUtil.fullLineField are flagged full-line on the DTO
                // itself, and that flag drives the padding block below.
                if (CommonUtil.fullLineField().contains(field)) {
                    drawFormField.setFullLine(true);
                }
                FieldAp fieldAp = ApCreateUtils.createFieldAp(drawFormField);

                if (editFlag) {
                    fieldAp.setLock("new");
                }
                // The field's existing style is reused and edited in place; the new Margin is
                // attached only for the probation unit.
                Style style = fieldAp.getStyle();
                Margin margin = new Margin();
                // 试用期特殊处理
                if ("probationunit".equals(field)) {
                    // The probation unit sits beside the probation field: a -65px left margin
                    // pulls it back over the 210px probation control, its width is 50px, and a
                    // newline name shows no visible caption.
                    margin.setLeft("-65px");
                    margin.setRight("34px");
                    style.setMargin(margin);
                    fieldAp.setWidth(new LocaleString("50px"));
                    fieldAp.setName(new LocaleString("\n"));
                }
                if ("probation".equals(field)) {
                    fieldAp.setWidth(new LocaleString("210px"));
                }
                // 整行字段按页面宽度设置边距
                if (drawFormField.isFullLine()) {
                    // Padding depends on the page entity. For example, hspm_empentrel_dg (880 set)
                    // gives 15px left and 65px right; hspm_peraddress_dg (600 set) gives 15px and
                    // 55px; hspm_pereduexp_dg gives only 4% right; any other entity gets an empty
                    // Padding.
                    Padding padding = new Padding();
                    if (BIG_880_FLEX.contains(view.getEntityId())) {
                        // This reads the margin already on the field's style, so the full-line
                        // left offset is reset to 0px and the padding takes its place.
                        fieldAp.getStyle().getMargin().setLeft("0px");
                        padding.setLeft("15px");
                        padding.setRight("65px");
                    } else if (MIDDLE_600_FLEX.contains(view.getEntityId())) {
                        fieldAp.getStyle().getMargin().setLeft("0px");
                        padding.setLeft("15px");
                        padding.setRight("55px");
                    } else if (MIDDLE_600_SPEC_FLEX.contains(view.getEntityId())) {
                        fieldAp.getStyle().getMargin().setLeft("0px");
                        padding.setLeft("15px");
                        padding.setRight("55px");
                    } else {
                        if (view.getEntityId().equals("hspm_pereduexp_dg")) {
                            padding.setRight("4%");
                        }
                    }
                    style.setPadding(padding);
                }
                fieldAp.setStyle(style);
                list.add(fieldAp);
            }
        }
        // The group caption is the passed name, and the group cannot be collapsed.
        flexAp.setCollapsible(false);
        flexAp.setName(new LocaleString(name));
        // The margin is decided after every field is placed, and the inner panel is handed in so
        // the special-card layout can restyle it before it is added.
        setMarginLef(diffMap, flexAp, fieldsetPanelAp, view);
        flexAp.getItems().add(fieldsetPanelAp);
        // Attachment panels are appended after the field panel, so they always sit below the
        // fields of the group.
        if (attachDto.size() > 0) {
            handleAttach(flexAp, attachDto);
        }
    }

    /**
     * For each attachment, adds three items to the container in this order: a caption label, a red
     * "*" when the attachment is required, then the attachment panel. The caption defaults to the
     * localized "attachment information" text and is replaced by the DTO's name when that is not
     * empty.
     */
    private void handleAttach(FlexPanelAp flexAp, List<DrawFormFieldDto> attachDto) {
        for (DrawFormFieldDto drawFormFieldDto : attachDto) {
            AttachmentPanelAp attachmentPanelAp = drawAttachmentAp(drawFormFieldDto, ClientTypeEnum.PC.getCode());
            String attName = ResManager.loadKDString("附件信息", "FieldContainerViewService_5", "hr-hspm-formplugin", new Object[0]);
            if (HRStringUtils.isNotEmpty(drawFormFieldDto.getName())) {
                attName = drawFormFieldDto.getName();
            }
            // Label keys are built from the field key plus "name" or "mustinput", so each
            // attachment field gets its own label controls.
            LabelAp nameLabel = ApCreateUtils.createLabelAp(drawFormFieldDto.getField() + "name", attName);
            Style style = new Style();
            Padding padding = new Padding();
            // The 15px left padding lines the caption up with the 15px left padding
            // drawAttachmentAp gives PC panels.
            padding.setLeft("15px");
            style.setPadding(padding);
            nameLabel.setStyle(style);
            flexAp.getItems().add(nameLabel);
            if (drawFormFieldDto.isMustInput()) {
                LabelAp mustInputLabel = ApCreateUtils.createLabelAp(drawFormFieldDto.getField() + "mustinput", "*");
                mustInputLabel.setForeColor("red");
                flexAp.getItems().add(mustInputLabel);
            }
            flexAp.getItems().add(attachmentPanelAp);
        }
    }

    /**
     * Builds read-only mobile rows. Each non-attachment field becomes a row holding an 84px grey
     * caption panel, then a LabelAp whose id and key are the field key, then an optional review
     * status label. Attachments are appended after all rows, using the mobile source code.
     */
    private void redrawFieldApMobile(DynamicObject[] dyArray, IFormView view, FlexPanelAp flexAp, String key, List<DrawFormFieldDto> drawFormFieldList, String name, Long dataid, String groupNumber) {
        List<DrawFormFieldDto> attachDto = new ArrayList<DrawFormFieldDto>();
        for (DrawFormFieldDto drawFormField : drawFormFieldList) {
            if ("AttachmentProp".equals(drawFormField.getClassSimpleName())) {
                drawFormField.setName(drawFormField.getName());
                attachDto.add(drawFormField);
            } else {
                // A label, not an input control, shows the value, which is why this view cannot be
                // edited.
                LabelAp fieldAp = new LabelAp();
                fieldAp.setId(drawFormField.getField());
                fieldAp.setKey(drawFormField.getField());
                fieldAp.setFontSize(14);
                fieldAp.setForeColor("#212121");
                fieldAp.setLineHeight("20px");
                fieldAp.setAlignSelf("center");
                Style fieldStyle = new Style();
                Margin fieldMargin = new Margin();
                fieldMargin.setLeft("16px");
                fieldMargin.setRight("0px");
                fieldStyle.setMargin(fieldMargin);
                fieldAp.setStyle(fieldStyle);
                // Any field key containing "description" wraps its text, so long descriptions flow
                // onto more lines instead of running off the row.
                if (drawFormField.getField().contains("description")) {
                    fieldAp.setAutoTextWrap(true);
                }
                // Row panel key is group key plus field key; for example, group "g1" and field
                // "name" give "g1name", and the caption panel adds "lablepanel".
                FlexPanelAp flexPanelAp = new FlexPanelAp();
                Style styleflex = new Style();
                Margin marginflex = new Margin();
                marginflex.setBottom("6px");
                marginflex.setTop("6px");
                styleflex.setMargin(marginflex);
                flexPanelAp.setStyle(styleflex);
                flexPanelAp.setKey(key + drawFormField.getField());
                flexPanelAp.setName(new LocaleString(key + drawFormField.getField()));
                LabelAp labelAp = ApCreateUtils.createLabelAp(drawFormField.getField() + "label", drawFormField.getName());
                labelAp.setForeColor("#666666");
                labelAp.setFontSize(14);
                labelAp.setWidth(new LocaleString("84px"));
                Style style = new Style();
                Margin margin = new Margin();
                margin.setLeft("12px");
                style.setMargin(margin);
                labelAp.setStyle(style);
                labelAp.setAutoTextWrap(true);
                labelAp.setAlignSelf("center");
                labelAp.setLineHeight("20px");
                flexPanelAp.setDirection("row");
                flexPanelAp.setShrink(1);
                flexPanelAp.setGrow(0);
                flexPanelAp.setOverflow("visible");
                // No wrap keeps caption and value on one line; the caption panel does not shrink,
                // so the value label takes the remaining width.
                flexPanelAp.setWrap(false);
                flexPanelAp.setWidth(new LocaleString("100%"));
                flexPanelAp.setAlignItems("flex-start");
                flexPanelAp.setJustifyContent("stretch");
                FlexPanelAp flexPanelLableAp = new FlexPanelAp();
                flexPanelLableAp.setKey(key + drawFormField.getField() + "lablepanel");
                flexPanelLableAp.setName(new LocaleString(key + drawFormField.getField() + "lablepanel"));
                flexPanelLableAp.setDirection("row");
                flexPanelLableAp.setShrink(0);
                flexPanelLableAp.setGrow(0);
                flexPanelLableAp.setWrap(true);
                flexPanelLableAp.setAlignItems("flex-start");
                flexPanelLableAp.getItems().add(labelAp);
                flexPanelAp.getItems().add(flexPanelLableAp);
                flexPanelAp.getItems().add(fieldAp);
                // The status label is added after the value, so it appears to the right of it; the
                // row is added to the container only after that.
                setEntryFieldStatusForViewStatus(dyArray, view, drawFormField, flexPanelAp, dataid, groupNumber);
                flexAp.getItems().add(flexPanelAp);
            }
        }
        flexAp.setCollapsible(false);
        flexAp.setName(new LocaleString(name));
        if (attachDto.size() > 0) {
            for (DrawFormFieldDto drawFormFieldDto : attachDto) {
                // The mobile source code means these attachment panels get no extra padding from
                // drawAttachmentAp.
                AttachmentPanelAp attachmentPanelAp = drawAttachmentAp(drawFormFieldDto, ClientTypeEnum.EMPLOYEE_MOBILE.getCode());
                flexAp.getItems().add(attachmentPanelAp);
            }
        }
    }

    /**
     * Adds a coloured status label to a mobile view row. It does nothing without a data id (null
     * or 0), without a bill, with no entryentity rows, or when no row matches. Only the first
     * bill, dyArray[0], is read. Each entryentity row carries fieldname, dataid, firstgroupnum,
     * entityname, status and reason.
     */
    private void setEntryFieldStatusForViewStatus(DynamicObject[] dyArray, IFormView view, DrawFormFieldDto drawFormField, FlexPanelAp flexPanelAp, Long dataid, String groupNumber) {
        //单据不存在说明非单据查看
        if (dataid == null || dataid == 0L) {
            return;
        }
        //单据不存在说明非单据查看
        if (dyArray == null || dyArray.length == 0) {
            return;
        }
        DynamicObject dynamicObject = dyArray[0];
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        //字段状态为空时不展示
        if (CollectionUtils.isEmpty(entryentity)) {
            return;
        }
        String field = drawFormField.getField();
        // For hrpi_pereduexpcert the key is cut to the part before the first dash, so "a-b"
        // becomes "a" and the later dash step has nothing left to trim.
        if (drawFormField.getOrigPageId().equals("hrpi_pereduexpcert")) {
            field = field.split("-")[0];
        }
        //按字段名分组
        Map<String, List<DynamicObject>> fields =
                entryentity.stream().collect(Collectors.groupingBy(ee -> ee.getString("fieldname")));
        // For other pages the key is cut to the part after the first dash: "hrpi_percontact-phone"
        // becomes "phone", which is the form stored in the rows' fieldname. Collectors.groupingBy
        // throws on a null classifier key, so every row needs a fieldname.
        if (field.contains("-")) {
            field = field.substring(field.indexOf("-") + 1);
        }
        //取字段、数据id、分组编码和实体都相同的明细，判断其状态
        if (!fields.containsKey(field)) {
            return;
        }
        // A row counts only when data id, first group number and entity name all match the field's
        // page; the first matching row wins. The data id is compared with Long.equals, so the
        // stored value has to be a Long with the same value.
        Optional<DynamicObject> first = fields.get(field).stream().filter(arg -> dataid.equals(arg.get("dataid")) && arg.getString("firstgroupnum").equals(groupNumber) && arg.get("entityname").equals(drawFormField.getOrigPageId())).findFirst();
        if (!first.isPresent()) {
            return;
        }
        DynamicObject entry = first.get();
        // The status comes from the bill, not the row; switching on a String throws on null, so
        // billstatus must be set.
        String billStatus = dynamicObject.getString("billstatus");
        Boolean fieldStatus = entry.getBoolean("status");

        LabelAp entryLable = ApCreateUtils.createLabelAp(drawFormField.getField() + "entrylable", "");
        entryLable.setFontSize(12);
        entryLable.setShrink(0);
        entryLable.setAlignSelf("center");
        entryLable.setLineHeight("18px");
        // B gives orange "(pending approval)". G shows the abandon button and tips label, then
        // uses red "(not passed)" when the row's status is true and green "(passed, pending
        // effect)" when false. D gives blue "(under approval)". Any other code still adds the
        // label, with an empty caption.
        switch (billStatus) {
            case "B":
                entryLable.setName(new LocaleString(
                        ResManager.loadKDString("（待审批）", "FieldContainerViewService_1", "hr-hspm-formplugin", new Object[0])));
                entryLable.setForeColor("#FF991C");
                break;
            case "G":
                // These visibility changes act on the live view while the layout is built, and
                // they repeat for every field in status G.
                view.setVisible(true, "btn_abandon");
                view.setVisible(true, "tipslabelapview");
                if (fieldStatus) {
                    entryLable.setName(new LocaleString(
                            ResManager.loadKDString("（不通过）", "FieldContainerViewService_2", "hr-hspm-formplugin", new Object[0])));
                    entryLable.setForeColor("#FB2323");
                } else {
                    entryLable.setName(new LocaleString(
                            ResManager.loadKDString("（通过待生效）", "FieldContainerViewService_3", "hr-hspm-formplugin", new Object[0])));
                    entryLable.setForeColor("#1BA854");
                }
                break;
            case "D":
                entryLable.setName(new LocaleString(
                        ResManager.loadKDString("（审批中）", "FieldContainerViewService_4", "hr-hspm-formplugin", new Object[0])));
                entryLable.setForeColor("#276FF5");
                break;
        }
        flexPanelAp.getItems().add(entryLable);

    }

    /**
     * Edit-mode variant of the status lookup with the same guards and field-key trimming. Instead
     * of adding a label, it adds an icon with a rejection tooltip into panelAp on PC file pages,
     * or recolours and may lock fieldAp elsewhere.
     */
    private void setEntryFieldStatusForViewEdit(DynamicObject[] dyArray, IFormView view, DrawFormFieldDto drawFormField, Long dataid, String groupNumber, FieldAp fieldAp, FlexPanelAp panelAp) {
        //单据不存在说明非单据查看
        if (dataid == null || dataid == 0L) {
            return;
        }
        //单据不存在说明非单据查看
        if (dyArray == null || dyArray.length == 0) {
            return;
        }
        DynamicObject dynamicObject = dyArray[0];
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        //字段状态为空时不展示
        if (CollectionUtils.isEmpty(entryentity)) {
            return;
        }
        String field = drawFormField.getField();
        if (drawFormField.getOrigPageId().equals("hrpi_pereduexpcert")) {
            field = field.split("-")[0];
        }
        //按字段名分组
        Map<String, List<DynamicObject>> fields =
                entryentity.stream().collect(Collectors.groupingBy(ee -> ee.getString("fieldname")));
        if (field.contains("-")) {
            field = field.substring(field.indexOf("-") + 1);
        }
        //取字段、数据id、分组编码和实体都相同的明细，判断其状态
        if (!fields.containsKey(field)) {
            return;
        }
        Optional<DynamicObject> first = fields.get(field).stream().filter(arg -> dataid.equals(arg.get("dataid")) && arg.getString("firstgroupnum").equals(groupNumber) && arg.get("entityname").equals(drawFormField.getOrigPageId())).findFirst();
        if (!first.isPresent()) {
            return;
        }
        DynamicObject entry = first.get();
        String billStatus = dynamicObject.getString("billstatus");
        Boolean fieldStatus = entry.getBoolean("status");

        // The row's reason feeds the tooltip; when it is empty, the localized "no rejection reason
        // filled in" text is used instead.
        String reason = HRStringUtils.isNotEmpty(entry.getString("reason")) ? entry.getString("reason") :
                ResManager.loadKDString("未填写不通过理由", "AbstractMobileFormDrawEdit_3", "hr-hspm-formplugin", new Object[0]);

        // The page type is decided by the view's entity id, so the same field gets an icon on a PC
        // file page and colouring on any other page.
        if (BusinessUtils.isPCFilePage(view.getEntityId())) {
            setFieldIcon(panelAp, field, billStatus, fieldStatus, reason);
        } else {
            setMobileFieldStyle(fieldAp, billStatus, fieldStatus);
        }

    }

    /**
     * B (orange) and D (blue) recolour the field and lock it with "edit". G colours it red when
     * the row's status is true and green when false, without changing the lock. Any other code
     * leaves the field unchanged.
     */
    private void setMobileFieldStyle(FieldAp fieldAp, String billStatus, Boolean fieldStatus) {
        switch (billStatus) {
            case "B":
                fieldAp.setForeColor("#FF991C");
                fieldAp.setLock("edit");
                break;
            case "G":
                if (fieldStatus) {
                    fieldAp.setForeColor("#FB2323");
                } else {
                    fieldAp.setForeColor("#1BA854");
                }
                break;
            case "D":
                fieldAp.setForeColor("#276FF5");
                fieldAp.setLock("edit");
                break;
            default:
                break;
        }
    }

    /**
     * Adds a 14px icon to panelAp. G with status true gives a red warning icon whose text tooltip
     * is titled "reason for rejection" and holds the reason. G with false gives a green in-process
     * icon. B and D give a blue in-progress icon. Other codes add nothing. The key uses the
     * trimmed field key, so "hrpi_percontact-phone" gives "phoneicon".
     */
    private void setFieldIcon(FlexPanelAp panelAp, String field, String billStatus, Boolean fieldStatus, String reason) {
        VectorAp vectorAp = new VectorAp();
        vectorAp.setKey(field + "icon");
        vectorAp.setWidth(new LocaleString("14px"));
        vectorAp.setHeight(new LocaleString("14px"));
        vectorAp.setFontSize(14);
        vectorAp.setAlignSelf("flex-start");
        // The z-index of 10 and the top alignment keep the icon drawn above neighbouring controls
        // at the top of its panel.
        vectorAp.setZIndex(10);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("5px");
        style.setMargin(margin);
        vectorAp.setStyle(style);
        switch (billStatus) {
            case "G":
                if (fieldStatus) {
                    vectorAp.setfontClass("kdfont kdfont-jinggao");
                    vectorAp.setForeColor("#fb2323");
                    Tips tips = new Tips();
                    tips.setContent(new LocaleString(reason));
                    tips.setType("text");
                    tips.setTitle(new LocaleString(ResManager.loadKDString("不通过的原因", "FieldContainerViewService_6", "hr-hspm-formplugin", new Object[]{})));
                    tips.setShowIcon(false);
                    vectorAp.setCtlTips(tips);
                } else {
                    vectorAp.setfontClass("kdfont kdfont-liuchengzhong");
                    vectorAp.setForeColor("#1ba854");
                }
                panelAp.getItems().add(vectorAp);
                break;
            case "B":
            case "D":
                vectorAp.setfontClass("kdfont kdfont-jinxingzhong");
                vectorAp.setForeColor("#276ff5");
                panelAp.getItems().add(vectorAp);
                break;
            default:
        }
    }


    /**
     * Builds mobile edit rows. Each row holds a caption panel with a 96px label, an optional red
     * star and an optional review marker, then the status colouring or icon, then the input field.
     * Widths split 50/50 by default and 45/55 for the two phone fields. Attachments are appended
     * after all rows.
     */
    private void redrawFieldApMobileEdit(DynamicObject[] dyArray, IFormView view, FlexPanelAp flexAp, String key, List<DrawFormFieldDto> drawFormFieldList, String name, Long dataid, String groupNumber, String status) {
        List<DrawFormFieldDto> attachDto = new ArrayList<DrawFormFieldDto>();
        for (DrawFormFieldDto drawFormField : drawFormFieldList) {
            if ("AttachmentProp".equals(drawFormField.getClassSimpleName())) {
                drawFormField.setName(drawFormField.getName());
                attachDto.add(drawFormField);
            } else {
                FieldAp fieldAp = ApCreateUtils.createMobileFieldAp(drawFormField);
                fieldAp.setDateSelectType(1);
                // As in the PC view, adding a new record turns an "edit" lock into "new" on this
                // control only; the DTO is not changed here.
                if ("cus_addnew".equals(status) && "edit".equals(drawFormField.getLock())) {
                    fieldAp.setLock("new");
                }
                if (fieldAp != null) {
                    // The title is hidden because the row's own caption label replaces it.
                    fieldAp.setShowTitle(false);
                    fieldAp.setFontSize(16);
                    fieldAp.setForeColor("#666666");
                    fieldAp.setWidth(new LocaleString("50%"));
                    fieldAp.setShrink(0);
                    FlexPanelAp flexPanelLableAp = new FlexPanelAp();
                    flexPanelLableAp.setWidth(new LocaleString("50%"));
                    FlexPanelAp flexPanelAp = new FlexPanelAp();
                    flexPanelAp.setKey(key + drawFormField.getField());
                    flexPanelAp.setName(new LocaleString(key + drawFormField.getField()));
                    flexPanelAp.setWrap(false);
                    Style styleflex = new Style();
                    Border border = new Border();
                    styleflex.setBorder(border);
                    // A thin light-grey bottom border separates rows, which is why the mobile edit
                    // container has no padding.
                    border.setBottom("#E5E5E5 solid 0.5px");
                    flexPanelAp.setStyle(styleflex);
                    LabelAp labelAp = ApCreateUtils.createLabelAp(drawFormField.getField() + "labeledit", drawFormField.getName());
                    labelAp.setForeColor("#212121");
                    labelAp.setFontSize(16);
                    labelAp.setShrink(1);
                    // 此处96px是写死的
                    labelAp.setWidth(new LocaleString("96px"));
                    labelAp.setAutoTextWrap(true);
                    labelAp.setAlignSelf("center");
                    // Description fields switch the row to wrapping and take full width, so the
                    // input drops below the caption; a new style with only 0px top and 8px bottom
                    // padding replaces the field's style.
                    if (drawFormField.getField().contains("description")) {
                        flexPanelAp.setWrap(true);
                        fieldAp.setWidth(new LocaleString("100%"));
                        Style fieldStyle = new Style();
                        Padding fieldPadding = new Padding();
                        fieldStyle.setPadding(fieldPadding);
                        fieldPadding.setTop("0px");
                        fieldPadding.setBottom("8px");
                        fieldAp.setStyle(fieldStyle);
                    }

                    // The two phone fields give the input 55% and the caption 45%, instead of 50%
                    // each.
                    if ("hrpi_percontact-phone".equals(drawFormField.getField()) || "hrpi_percontact-otherphone".equals(drawFormField.getField())) {
                        fieldAp.setWidth(new LocaleString("55%"));
                        flexPanelLableAp.setWidth(new LocaleString("45%"));
                    }
                    Style style = new Style();
                    Margin margin = new Margin();
                    margin.setLeft("12px");
                    style.setMargin(margin);
                    labelAp.setStyle(style);
                    flexPanelAp.setDirection("row");
                    flexPanelAp.setShrink(0);
                    flexPanelAp.setGrow(0);
                    flexPanelAp.setWidth(new LocaleString("100%"));
                    flexPanelAp.setOverflow("hidden");
                    flexPanelAp.setAlignItems("center");
                    flexPanelAp.setJustifyContent("space-between");
                    flexPanelLableAp.setKey(key + drawFormField.getField() + "lablepanel");
                    flexPanelLableAp.setName(new LocaleString(key + drawFormField.getField() + "lablepanel"));
                    flexPanelLableAp.setDirection("row");
                    flexPanelLableAp.setShrink(0);
                    flexPanelLableAp.setGrow(1);
                    flexPanelLableAp.setOverflow("visible");
                    flexPanelLableAp.setWrap(false);
                    flexPanelLableAp.setJustifyContent("flex-start");
                    flexPanelLableAp.setAlignSelf("center");
                    flexPanelLableAp.getItems().add(labelAp);
                    // Caption panel order: label, then "*" when required, then the review marker
                    // when the field is under review.
                    this.addMustInputLableAp(flexPanelLableAp, drawFormField);
                    this.addLableAp(flexPanelLableAp, key, drawFormField);
                    flexPanelAp.getItems().add(flexPanelLableAp);
                    // The status step runs before the input is added, so on PC file pages the icon
                    // lands between the caption panel and the input.
                    this.setEntryFieldStatusForViewEdit(dyArray, view, drawFormField, dataid, groupNumber, fieldAp, flexPanelAp);
                    flexPanelAp.getItems().add(fieldAp);
                    flexAp.getItems().add(flexPanelAp);
                }
            }
        }
        flexAp.setCollapsible(false);
        flexAp.setName(new LocaleString(name));
        if (attachDto.size() > 0) {
            for (DrawFormFieldDto drawFormFieldDto : attachDto) {
                AttachmentPanelAp attachmentPanelAp = drawAttachmentAp(drawFormFieldDto, ClientTypeEnum.EMPLOYEE_MOBILE.getCode());
                flexAp.getItems().add(attachmentPanelAp);
            }
        }
    }

    /**
     * Only fields flagged for review get this marker: an orange localized review label placed
     * after the caption, keyed by group key, field key and "lableImage".
     */
    private void addLableAp(FlexPanelAp flexPanelAp, String key, DrawFormFieldDto drawFormField) {
        if (!drawFormField.isIsAudit()) {
            return;
        }
        LabelAp lableAp = new LabelAp();
        lableAp.setHeight(new LocaleString("20px"));
        lableAp.setName(new LocaleString(ResManager.loadKDString("【审】", "FieldContainerViewService_0", "hr-hspm-formplugin", new Object[0])));
        lableAp.setTextAlign("center");
        lableAp.setAlignSelf("center");
        lableAp.setKey(key + drawFormField.getField() + "lableImage");
        lableAp.setForeColor("#FF991c");
        lableAp.setFontSize(14);
        lableAp.setShrink(0);
        lableAp.setGrow(0);
        lableAp.setFontWeight("400");
        lableAp.setfontClass("PingFang SC");
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("4px");
        style.setMargin(margin);
        lableAp.setStyle(style);
        flexPanelAp.getItems().add(lableAp);
    }

    /**
     * Builds PC edit rows inside one inner panel keyed group key plus "_". Each row holds a 20x60
     * icon panel for the status icon, then a line panel with the input, and is 280px wide or, for
     * full-line fields, 100% wide. Attachments are appended after the inner panel.
     */
    private void redrawFieldApPCEdit(DynamicObject[] dyArray, IFormView view, FlexPanelAp flexAp, String key, List<DrawFormFieldDto> drawFormFieldList, String name, Long dataid, String groupNumber, String status) {
        FlexPanelAp fieldPanelAp = ApCreateUtils.createFieldPanelAp(key + "_");
        List<DrawFormFieldDto> attachDto = new ArrayList<DrawFormFieldDto>();
        // Full-line flags are written onto the caller's DTOs here as well, not only the widths of
        // this layout.
        for (DrawFormFieldDto drawFormField : drawFormFieldList) {
            if ("AttachmentProp".equals(drawFormField.getClassSimpleName())) {
                drawFormField.setName(drawFormField.getName());
                attachDto.add(drawFormField);
            } else {
                FlexPanelAp flexPanelAp = new FlexPanelAp();
                flexPanelAp.setKey(key + drawFormField.getField());
                flexPanelAp.setName(new LocaleString(key + drawFormField.getField()));
                flexPanelAp.setWrap(false);
                // Top alignment keeps rows of different heights lined up at their tops inside the
                // shared inner panel.
                fieldPanelAp.setAlignItems("flex-start");
                Style flexPanelApStyle = new Style();
                Padding linePadding = new Padding();
                // Each row gets 5px left and 25px right padding, spacing rows that sit side by
                // side at 280px.
                linePadding.setLeft("5px");
                linePadding.setRight("25px");
                flexPanelApStyle.setPadding(linePadding);
                flexPanelAp.setStyle(flexPanelApStyle);
                FieldAp fieldAp = ApCreateUtils.createFieldAp(drawFormField);
                if ("cus_addnew".equals(status) && "edit".equals(drawFormField.getLock())) {
                    fieldAp.setLock("new");
                }
                if (fieldAp != null) {
                    // A fresh style with 0px side margins replaces the field's own; the full-line
                    // block below edits this same style object.
                    Style style = new Style();
                    Margin margin = new Margin();
                    margin.setLeft("0px");
                    margin.setRight("0px");
                    style.setMargin(margin);
                    fieldAp.setStyle(style);
                    fieldAp.setForeColor("#666666");
                    fieldAp.setShrink(0);
                    // Fields under review get a fixed encoded custom style string, passed to
                    // setCustomeStyles exactly as written.
                    if (drawFormField.isIsAudit()) {
                        fieldAp.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiwqAvKiogXG4qIOagt+S+i1xuKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5Vcbiog5b2T5YmN5YWD57Sg55qEY2xhc3NOYW1l5L2/55SoIFwiJFwiIOS7o+abv++8jOS4jeaUr+aMgeiHquWumuS5ieWFg+e0oGNsYXNzTmFtZVxuKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKhcbiog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S6XG4qIOWmgumcgOS9v+eUqOW5s+WPsOS4u+mimOiJsu+8jOWPr+S7peS9v+eUqCd0aGVtZUNvbG9yJ+adpeS7o+aMh1xuICovXG4vKipcbiog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbsKgLyoqXG4qIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJslxuKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG7CoC8qKlxuKiDkv67mlLnlvZPliY3lhYPntKBob3ZlcuaViOaenFxuwqAgKi9cbi8qKlxuJDpob3ZlciB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oOS4umRpduagh+etvuWtkOWFg+e0oFxuKi9cbi8qKlxuJCA+IGRpdiB7XG7CoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4gKi9cbiQgPmRpdjpmaXJzdC1jaGlsZDphZnRlcnsgY29udGVudDogJ+OAkOWuoeOAkSc7d2lkdGg6IDIwcHg7aGVpZ2h0OiAxNnB4O1xuICAgICAgICAgICAgICAgIGZvbnQtZmFtaWx5OiBQaW5nRmFuZ1NDLVJlZ3VsYXI7IGZvbnQtc2l6ZTogMTJweDtjb2xvcjogI0ZGODU0RDtcbiAgICAgICAgICAgICAgICBsZXR0ZXItc3BhY2luZzogMDt0ZXh0LWFsaWduOiBjZW50ZXI7bGluZS1oZWlnaHQ6IDE2cHg7XG4gICAgICAgICAgICAgICAgZm9udC13ZWlnaHQ6IDQwMDt3aWR0aDogMzBweDtoZWlnaHQ6IDE2cHg7XG4gIG1hcmdpbi1sZWZ0OiA0cHg7XG4gIHBhZGRpbmctdG9wOiAwcHg7fVxuIn0=");
                    }
                    flexPanelAp.setDirection("row");
                    flexPanelAp.setShrink(0);
                    flexPanelAp.setGrow(0);
                    flexPanelAp.setOverflow("visible");
                    flexPanelAp.setAlignItems("flex-start");
                    flexPanelAp.setJustifyContent("stretch");
                    // The icon panel comes first in the row, so the status icon sits left of the
                    // input, 3px from the top, with a fixed size of 20 by 60 pixels.
                    FlexPanelAp panelAp = ((HRFlexPanelAp.Builder) new HRFlexPanelAp.Builder(drawFormField.getField() + "iconpanel").setGrow(1).setShrink(1).setWrap(true).setMarginTop("3px")).setJustifyContent("flex-start")
                            .setDirection("row").setAlignItems("flex-start").setAlignContent("flex-start").setName(drawFormField.getField() + "iconpanel").build();
                    panelAp.setAlignItems("flex-start");
                    panelAp.setAlignSelf("flex-start");
                    panelAp.setWidth(new LocaleString("20px"));
                    panelAp.setHeight(new LocaleString("60px"));
                    flexPanelAp.getItems().add(panelAp);

                    fieldPanelAp.setAlignItems("flex-start");
                    // On PC file pages the icon goes into the icon panel; on other pages the input
                    // is recoloured and, for B or D, locked instead.
                    this.setEntryFieldStatusForViewEdit(dyArray, view, drawFormField, dataid, groupNumber, fieldAp, panelAp);
                    FlexPanelAp fieldLinePanel = new HRFlexPanelAp.Builder(drawFormField.getField() + "fieldlinepanel").setGrow(1).setShrink(1).setWrap(true).setJustifyContent("flex-start")
                            .setDirection("row").setAlignItems("flex-start").setAlignContent("flex-start").setName(drawFormField.getField() + "fieldlinepanel").build();
                    // Full-line fields fill the width at all three levels: input, row and line
                    // panel. Any other field keeps the 280px row.
                    if (CommonUtil.fullLineField().contains(drawFormField.getField())) {
                        // 整行字段撑满整行
                        drawFormField.setFullLine(true);
                        fieldAp.setWidth(new LocaleString("100%"));
                        flexPanelAp.setWidth(new LocaleString("100%"));
                        fieldLinePanel.setWidth(new LocaleString("100%"));
                    } else {
                        flexPanelAp.setWidth(new LocaleString("280px"));
                    }
                    fieldLinePanel.getItems().add(fieldAp);
                    flexPanelAp.getItems().add(fieldLinePanel);
                    fieldPanelAp.getItems().add(flexPanelAp);

                    // For full-line fields the padding depends on the page: the 880 set gets 20px
                    // right only, both 600 sets get 0px left and 20px right, hspm_pereduexp_dg
                    // gets 6.5% right, and other pages get an empty Padding.
                    if (drawFormField.isFullLine()) {
                        Padding padding = new Padding();
                        if (BIG_880_FLEX.contains(view.getEntityId())) {
                            fieldAp.getStyle().getMargin().setLeft("0px");
                            padding.setRight("20px");
                        } else if (MIDDLE_600_FLEX.contains(view.getEntityId())) {
                            fieldAp.getStyle().getMargin().setLeft("0px");
                            padding.setLeft("0px");
                            padding.setRight("20px");
                        } else if (MIDDLE_600_SPEC_FLEX.contains(view.getEntityId())) {
                            fieldAp.getStyle().getMargin().setLeft("0px");
                            padding.setLeft("0px");
                            padding.setRight("20px");
                        } else {
                            if (view.getEntityId().equals("hspm_pereduexp_dg")) {
                                padding.setRight("6.5%");
                            }
                        }
                        style.setPadding(padding);
                    }
                }
            }
        }
        flexAp.setCollapsible(false);
        flexAp.setName(new LocaleString(name));
        // The inner panel is added only after every row is built, and attachments follow it.
        flexAp.getItems().add(fieldPanelAp);
        if (attachDto.size() > 0) {
            for (DrawFormFieldDto drawFormFieldDto : attachDto) {
                // These panels use the mobile source code, so they get no PC padding even on this
                // PC layout.
                AttachmentPanelAp attachmentPanelAp = drawAttachmentAp(drawFormFieldDto, ClientTypeEnum.EMPLOYEE_MOBILE.getCode());
                flexAp.getItems().add(attachmentPanelAp);
            }
        }
    }

    /**
     * Adds a red "*" beside the caption, but only for required fields. It is 8px wide and 48px
     * tall with a 54px line height, and neither grows nor shrinks, so the star keeps its place
     * when the caption wraps.
     */
    private void addMustInputLableAp(FlexPanelAp flexPanelAp, DrawFormFieldDto drawFormField) {
        if (!drawFormField.isMustInput()) {
            return;
        }
        LabelAp isMustInputAp = new LabelAp();
        isMustInputAp.setKey(drawFormField.getField() + "mustinput");
        // The id is the bare field key, and the key adds "mustinput".
        isMustInputAp.setId(drawFormField.getField());
        isMustInputAp.setName(new LocaleString("*"));
        isMustInputAp.setForeColor("red");
        isMustInputAp.setFontSize(16);
        isMustInputAp.setShrink(0);
        isMustInputAp.setGrow(0);
        isMustInputAp.setLineHeight("54px");
        isMustInputAp.setWidth(new LocaleString("8px"));
        isMustInputAp.setHeight(new LocaleString("48px"));
        flexPanelAp.getItems().add(isMustInputAp);
    }

    /**
     * 人员附件绘制
     */
    private void drawAttachmentPanelAp(List<DrawFormFieldDto> attachDtoList, FlexPanelAp flexAp, IFormView view) {
        // Attachment props become panels; any other entry goes to setPictureAp with data id 0 and
        // no bill, so the status lookup stops at its first guard and no status is shown.
        for (DrawFormFieldDto drawFormFieldDto : attachDtoList) {
            if ("AttachmentProp".equals(drawFormFieldDto.getClassSimpleName())) {
                AttachmentPanelAp attAp = drawAttachmentAp(drawFormFieldDto, ClientTypeEnum.PC.getCode());
                // Only the standard panel key "attachmentpanelap_std" gets the 65px left and 50px
                // right margin; other attachment panels keep the style set in drawAttachmentAp.
                if ("attachmentpanelap_std".equals(drawFormFieldDto.getField())) {
                    Style style = new Style();
                    Margin margin = new Margin();
                    margin.setLeft("65px");
                    margin.setRight("50px");
                    style.setMargin(margin);
                    attAp.setStyle(style);
                }
                flexAp.getItems().add(attAp);
            } else {
                FieldAp fieldAp = ApCreateUtils.createFieldAp(drawFormFieldDto);
                setPictureAp(flexAp, drawFormFieldDto, fieldAp, view, 0L, null, null);
            }
        }
    }

    /**
     * 人员附件绘制
     */
    private void drawAttachmentPanelApForPC(List<DrawFormFieldDto> attachDtoList, FlexPanelAp flexAp, IFormView view, Long dataid, String groupNumber, DynamicObject[] dyArray) {
        // Same as the view drawing, except the real data id, group number and bill reach
        // setPictureAp so face and reverse images can show status.
        for (DrawFormFieldDto drawFormFieldDto : attachDtoList) {
            if ("AttachmentProp".equals(drawFormFieldDto.getClassSimpleName())) {
                AttachmentPanelAp attAp = drawAttachmentAp(drawFormFieldDto, ClientTypeEnum.PC.getCode());
                if ("attachmentpanelap_std".equals(drawFormFieldDto.getField())) {
                    Style style = new Style();
                    Margin margin = new Margin();
                    margin.setLeft("65px");
                    margin.setRight("50px");
                    style.setMargin(margin);
                    attAp.setStyle(style);
                }
                flexAp.getItems().add(attAp);
            } else {
                FieldAp fieldAp = ApCreateUtils.createFieldAp(drawFormFieldDto);
                setPictureAp(flexAp, drawFormFieldDto, fieldAp, view, dataid, groupNumber, dyArray);
            }
        }
    }

    /**
     * A PictureProp becomes a column block: a panel holding the image field, then a caption row
     * 14px below with 20px under it. The caption row can hold a status icon, an empty label, a red
     * star and the review style. Any other field is added directly when it is not null.
     */
    private void setPictureAp(FlexPanelAp flexAp, DrawFormFieldDto drawFormFieldDto, FieldAp fieldAp, IFormView view, Long dataid, String groupNumber, DynamicObject[] dyArray) {
        if ("PictureProp".equals(drawFormFieldDto.getClassSimpleName())) {
            FlexPanelAp bigPicAp = ApCreateUtils.createNewFlexAp(drawFormFieldDto.getField() + "bigpic", drawFormFieldDto.getField() + "bigpic");
            bigPicAp.setDirection("column");
            bigPicAp.setAlignItems("center");

            FlexPanelAp picAp = ApCreateUtils.createNewFlexAp(drawFormFieldDto.getField() + "pic", drawFormFieldDto.getField() + "pic");
            fieldAp.setShowTitle(false);
            String width = drawFormFieldDto.getWidth();
            // Size falls back to 200x128 when the DTO gives none.
            fieldAp.setWidth(new LocaleString(HRStringUtils.isNotEmpty(width) ? width : "200px"));
            String height = drawFormFieldDto.getHeight();
            fieldAp.setHeight(new LocaleString(HRStringUtils.isNotEmpty(height) ? height : "128px"));
            Style style = new Style();
            Margin margin = new Margin();

            // For example, an empty width gives 200px plus a 20px left margin, while a width of
            // "300px" gets no margin.
            if (HRStringUtils.isEmpty(width)) {
                margin.setLeft("20px");
            }
            style.setMargin(margin);
            fieldAp.setStyle(style);
            picAp.getItems().add(fieldAp);
            bigPicAp.getItems().add(picAp);

            FlexPanelAp labelAp = ApCreateUtils.createNewFlexAp(drawFormFieldDto.getField() + "piclabel", drawFormFieldDto.getField() + "piclabel");
            Style style1 = new Style();
            Margin margin1 = new Margin();
            margin1.setTop("14px");
            margin1.setBottom("20px");
            style1.setMargin(margin1);
            labelAp.setStyle(style1);
            labelAp.setAlignItems("center");
            // Only faceimage and reverseimage get caption items and status icons. Their label keys
            // are fixed strings, which is enough because each branch handles just that one field
            // key.
            if ("faceimage".equals(drawFormFieldDto.getField())) {
                if (BusinessUtils.isPCFilePage(view.getEntityId())) {
                    this.setEntryFieldStatusForViewEdit(dyArray, view, drawFormFieldDto, dataid, groupNumber, fieldAp, labelAp);
                }

                // The caption's first label has an empty name; the required star follows it.
                labelAp.getItems().add(ApCreateUtils.createLabelAp("faceimageshowlabel", ""));
                if (drawFormFieldDto.isMustInput()) {
                    LabelAp mustLabel = ApCreateUtils.createLabelAp("faceimageshowlabelstar", "*");
                    mustLabel.setForeColor("#ff0000");
                    labelAp.getItems().add(mustLabel);
                }
            } else if ("reverseimage".equals(drawFormFieldDto.getField())) {
                if (BusinessUtils.isPCFilePage(view.getEntityId())) {
                    this.setEntryFieldStatusForViewEdit(dyArray, view, drawFormFieldDto, dataid, groupNumber, fieldAp, labelAp);
                }

                labelAp.getItems().add(ApCreateUtils.createLabelAp("reverseimageshowlabel", ""));
                if (drawFormFieldDto.isMustInput()) {
                    LabelAp mustLabel = ApCreateUtils.createLabelAp("reverseimageshowlabelstar", "*");
                    mustLabel.setForeColor("#ff0000");
                    labelAp.getItems().add(mustLabel);
                }
            }

            // Review styling is added to the caption only for fields under review on PC file
            // pages, using a fixed encoded custom style string passed as written.
            if (drawFormFieldDto.isIsAudit() && BusinessUtils.isPCFilePage(view.getEntityId())) {
                labelAp.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiwqAvKiogXG4qIOagt+S+i1xuKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5Vcbiog5b2T5YmN5YWD57Sg55qEY2xhc3NOYW1l5L2/55SoIFwiJFwiIOS7o+abv++8jOS4jeaUr+aMgeiHquWumuS5ieWFg+e0oGNsYXNzTmFtZVxuKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKhcbiog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S6XG4qIOWmgumcgOS9v+eUqOW5s+WPsOS4u+mimOiJsu+8jOWPr+S7peS9v+eUqCd0aGVtZUNvbG9yJ+adpeS7o+aMh1xuICovXG4vKipcbiog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbsKgLyoqXG4qIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJslxuKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG7CoC8qKlxuKiDkv67mlLnlvZPliY3lhYPntKBob3ZlcuaViOaenFxuwqAgKi9cbi8qKlxuJDpob3ZlciB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oOS4umRpduagh+etvuWtkOWFg+e0oFxuKi9cbi8qKlxuJCA+IGRpdiB7XG7CoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4gKi9cbiQgPmRpdjpsYXN0LWNoaWxkOmFmdGVyeyBjb250ZW50OiAn44CQ5a6h44CRJzt3aWR0aDogMjBweDtoZWlnaHQ6IDE2cHg7XG4gICAgICAgICAgICAgICAgZm9udC1mYW1pbHk6IFBpbmdGYW5nU0MtUmVndWxhcjsgZm9udC1zaXplOiAxMnB4O2NvbG9yOiAjRkY4NTREO1xuICAgICAgICAgICAgICAgIGxldHRlci1zcGFjaW5nOiAwO3RleHQtYWxpZ246IGNlbnRlcjtsaW5lLWhlaWdodDogMTZweDtcbiAgICAgICAgICAgICAgICBmb250LXdlaWdodDogNDAwO3dpZHRoOiAzMHB4O2hlaWdodDogMTZweDtcbiAgbWFyZ2luLWxlZnQ6IDRweDtcbiAgcGFkZGluZy10b3A6IDBweDt9XG4ifQ==");
            }
            bigPicAp.getItems().add(labelAp);

            // The whole picture block is added to the container as one item.
            flexAp.getItems().add(bigPicAp);
        } else {
            if (fieldAp != null) {
                flexAp.getItems().add(fieldAp);
            }
        }
    }

    /**
     * 绘制的附件ap样式设置
     */
    public AttachmentPanelAp drawAttachmentAp(DrawFormFieldDto drawFormFieldDto, String source) {
        // Sets up one attachment panel keyed by the field key, full width, not collapsible and not
        // shrinking.
        AttachmentPanelAp attachmentPanelAp = new AttachmentPanelAp();
        attachmentPanelAp.setShrink(0);
        attachmentPanelAp.setCollapsible(false);
        attachmentPanelAp.setKey(drawFormFieldDto.getField());
        attachmentPanelAp.setName(new LocaleString(drawFormFieldDto.getName()));
        attachmentPanelAp.setWidth(new LocaleString("100%"));
        // Lock mapping: "new" gives "view,new", "edit" gives "view,edit", and any other value,
        // null included, gives "view" only.
        if ("new".equals(drawFormFieldDto.getLock())) {
            attachmentPanelAp.setLock("view,new");
        } else if ("edit".equals(drawFormFieldDto.getLock())) {
            attachmentPanelAp.setLock("view,edit");
        } else {
            attachmentPanelAp.setLock("view");
        }
        attachmentPanelAp.setAttachmentFileSource("clouddrive,album,photo,localfile");
        String maxSize = drawFormFieldDto.getMaxSize();
        if (HRStringUtils.isNotEmpty(maxSize)) {
            // The maximum size must be a plain integer string; a value such as "10MB" makes
            // Integer.parseInt throw a NumberFormatException. An empty value leaves the panel's
            // default.
            attachmentPanelAp.setMaxAtmSize(Integer.parseInt(maxSize));
        }
        attachmentPanelAp.setMaxAtmCount(drawFormFieldDto.getMaxCount());
        // Only the PC source code adds 15px left and 65px right padding; the mobile source code
        // leaves the panel unstyled.
        if (ClientTypeEnum.PC.getCode().equals(source)) {
            Style style = new Style();
            Padding padding = new Padding();
            padding.setLeft("15px");
            padding.setRight("65px");
            style.setPadding(padding);
            attachmentPanelAp.setStyle(style);
        }
        return attachmentPanelAp;
    }

}
