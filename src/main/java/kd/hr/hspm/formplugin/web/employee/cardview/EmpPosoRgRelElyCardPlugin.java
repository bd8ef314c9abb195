/*
 * Time-axis card for position assignments, with company, adminorg and up to three of position,
 * stdposition and job in the title, plus an isprimary tag. queryAdditionalField makes sure the
 * apositiontype combo is fetched along with the configured fields. adjuestCardDrawFields then uses
 * that value to keep at most one of the three position-like fields in each record's title.
 * changeLabelStyle turns the isprimary tag into a bordered badge or blanks it, and records sort
 * newest first by start and end date.
 */
package kd.hr.hspm.formplugin.web.employee.cardview;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.common.dto.CardDrawDTO;
import kd.sdk.hr.hspm.common.dto.FieldDTO;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;
import kd.sdk.hr.hspm.common.utils.ComboItemUtil;
import kd.sdk.hr.hspm.common.utils.ParamAnalysisUtil;
import kd.sdk.hr.hspm.formplugin.web.file.employee.base.BigElyTimeAxisCardEdit;

public class EmpPosoRgRelElyCardPlugin extends BigElyTimeAxisCardEdit {
    // 任职信息

    @Override
    public void setTitleField(FieldDTO titleField) {
        titleField.addField("hrpi_empposorgrel.company");
        titleField.addField("hrpi_empposorgrel.adminorg");
        titleField.addField("hrpi_empposorgrel.position");
        titleField.addField("hrpi_empposorgrel.stdposition");
        titleField.addField("hrpi_empposorgrel.job");
    }

    @Override
    public void setTagField(FieldDTO tagField) {
        tagField.addField("hrpi_empposorgrel.isprimary");
    }

    @Override
    public void setTimeLineField(List<Tuple<String, String>> timeLineField) {
        timeLineField.add(Tuple.create("hrpi_empposorgrel.startdate", "hrpi_empposorgrel.enddate"));
    }

    @Override
    public void setContentField(FieldDTO contentFields) {
        contentFields.addField("hrpi_empposorgrel.postype");
        contentFields.addField("hrpi_empposorgrel.posstatus");
    }

    @Override
    protected void changeLabelStyle(LabelAp labelAp) {
        super.changeLabelStyle(labelAp);
        // Only the isprimary tag is restyled here; every other label keeps the parent's styling.
        if ("hrpi_empposorgrel.isprimary".equals(labelAp.getId())) {
            // “是否主任职”标签key为"1"时候表示主任职
            ComboItem item = ComboItemUtil.findByVaue("hrpi_empposorgrel", "isprimary", "1");
            // The tag becomes a badge only when the caption of combo value 1 is non-empty and
            // equals the label's current text. The label must therefore already hold the caption,
            // not the raw value. Any other text, or a missing item, takes the else branch.
            if (item != null && item.getCaption() != null && HRStringUtils.isNotEmpty(item.getCaption().getLocaleValue()) && item.getCaption().getLocaleValue().equals(labelAp.getName().getLocaleValue())) {
                labelAp.setName(new LocaleString(ResManager.loadKDString("主任职", "EmpPosoRgRelMobCardPlugin_0", "hr-hspm-formplugin", new Object[0])));
                // Style and Border are created when absent, so the border setters below never run
                // on null.
                if (labelAp.getStyle() == null) {
                    labelAp.setStyle(new Style());
                }
                if (labelAp.getStyle().getBorder() == null) {
                    labelAp.getStyle().setBorder(new Border());
                }
                labelAp.setForeColor("#40BD6E");
                labelAp.getStyle().getBorder().setTop("1px_solid_#40BD6E");
                labelAp.getStyle().getBorder().setBottom("1px_solid_#40BD6E");
                labelAp.getStyle().getBorder().setLeft("1px_solid_#40BD6E");
                labelAp.getStyle().getBorder().setRight("1px_solid_#40BD6E");
            } else {
                // For non-primary records, an empty name with zero-width borders hides the tag
                // without removing the label.
                labelAp.setName(new LocaleString(""));
                if (labelAp.getStyle() == null) {
                    labelAp.setStyle(new Style());
                }
                if (labelAp.getStyle().getBorder() == null) {
                    labelAp.getStyle().setBorder(new Border());
                }

                labelAp.getStyle().getBorder().setTop("0px_solid_#5582F3");
                labelAp.getStyle().getBorder().setBottom("0px_solid_#5582F3");
                labelAp.getStyle().getBorder().setLeft("0px_solid_#5582F3");
                labelAp.getStyle().getBorder().setRight("0px_solid_#5582F3");
            }
        }
    }

    @Override
    protected void queryAdditionalField(Map<String, Object> group) {
        super.queryAdditionalField(group);
        List<Map<String, Object>> fields = ParamAnalysisUtil.getFields(group);
        // Nothing is added when the field list is null or empty. The check by number keeps
        // apositiontype from being listed twice.
        if (!CollectionUtils.isEmpty(fields)) {
            Optional<Map<String, Object>> optional = fields.stream().filter(val -> "apositiontype".equals(val.get("number"))).findAny();
            if (!optional.isPresent()) {
                // The added entry has the same shape as the configured ones: parent entity, field
                // number and combo type.
                Map<String, Object> map = new LinkedHashMap<>(2);
                map.put("pnumber", "hrpi_empposorgrel");
                map.put("number", "apositiontype");
                map.put("type", FieldTypeEnum.COMBO.getType());
                fields.add(map);
            }
        }
    }

    @Override
    protected CardDrawDTO adjuestCardDrawFields(CardDrawDTO cardDraw, Map<String, String> data) {
        // The JSON round trip makes a deep copy, so removing fields for one record leaves the
        // caller's title list unchanged.
        cardDraw = JSONObject.parseObject(JSONObject.toJSONString(cardDraw), CardDrawDTO.class);
        List<Object> titleFields = cardDraw.getTitleField().getFields();
        // When there are no title fields or no record data, the copy is returned with all fields
        // intact.
        if (!CollectionUtils.isEmpty(titleFields) && !CollectionUtils.isEmpty(data)) {
            String apositiontype = data.get("hrpi_empposorgrel.apositiontype");
            boolean flag = false;
            // The record value is compared with item captions rather than item values, and the
            // loop stops at the first caption that matches.
            if (!HRStringUtils.isEmpty(apositiontype)) {
                List<ComboItem> comboItems = ComboItemUtil.getComboItem("hrpi_empposorgrel", "apositiontype");
                if (!CollectionUtils.isEmpty(comboItems)) {
                    for (ComboItem item : comboItems) {
                        if (item.getCaption() != null && apositiontype.equals(item.getCaption().getLocaleValue())) {
                            // 岗位类型值为"0"时只保留标准岗位，为"1"时只保留岗位，为"2"时只保留职位
                            if ("0".equals(item.getValue())) {
                                titleFields.remove("hrpi_empposorgrel.position");
                                titleFields.remove("hrpi_empposorgrel.job");
                                flag = true;
                            } else if ("1".equals(item.getValue())) {
                                titleFields.remove("hrpi_empposorgrel.stdposition");
                                titleFields.remove("hrpi_empposorgrel.job");
                                flag = true;
                            } else if ("2".equals(item.getValue())) {
                                titleFields.remove("hrpi_empposorgrel.position");
                                titleFields.remove("hrpi_empposorgrel.stdposition");
                                flag = true;
                            }
                            break;
                        }
                    }
                }
            }
            // Example: if apositiontype equals the caption of the item with value 1, stdposition
            // and job are removed, leaving company, adminorg and position. An empty type, no
            // caption match, or a value outside 0 to 2 leaves flag false, and all three fields are
            // removed.
            if (!flag) {
                titleFields.remove("hrpi_empposorgrel.position");
                titleFields.remove("hrpi_empposorgrel.stdposition");
                titleFields.remove("hrpi_empposorgrel.job");
            }
        }
        return cardDraw;
    }

    @Override
    public String getOrderBys(String tableName) {
        return "startdate desc,enddate desc";
    }

    @Override
    protected int getColumnNum() {
        return 6;
    }
}
