/*
 * Supplies one card that shows rows from two entities, hrpi_baselocation and hrpi_contrworkloc,
 * with each field named by its entity prefix. Each entity contributes a title, a businessstatus
 * tag, and start and end dates. changeLabelStyle first applies the base styling. It then keeps a
 * businessstatus tag only when the tag text equals the caption of that entity's businessstatus
 * option with value "1", and draws such a tag as a rounded blue outlined badge; any other status
 * is blanked. Rows sort by end date, latest first.
 */
package kd.hr.hspm.formplugin.web.employee.cardview;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.common.dto.FieldDTO;
import kd.sdk.hr.hspm.common.utils.ComboItemUtil;
import kd.sdk.hr.hspm.formplugin.web.file.employee.base.SmallElyCardEdit;

/**
 * @desc 工作地信息插件
 */
public class WorkPlaceElyCardPlugin extends SmallElyCardEdit {


    @Override
    public void setTitleField(FieldDTO titleField) {
        //放要显示的字段
        titleField.addField("hrpi_baselocation.location");
        // Title for hrpi_contrworkloc rows, alongside hrpi_baselocation.location for rows of the
        // other entity.
        titleField.addField("hrpi_contrworkloc.agreedlocation");//签约地

    }

    @Override
    public void setTagField(FieldDTO tagField) {
        tagField.addField("hrpi_baselocation.businessstatus");
        tagField.addField("hrpi_contrworkloc.businessstatus");
    }

    @Override
    public void setContentField(FieldDTO contentFields) {
        //放要显示的字段
        contentFields.addField("hrpi_baselocation.startdate");
        contentFields.addField("hrpi_baselocation.enddate");

        contentFields.addField("hrpi_contrworkloc.startdate");
        contentFields.addField("hrpi_contrworkloc.enddate");
    }

    @Override
    protected void changeLabelStyle(LabelAp labelAp) {
        // Base styling runs first, so the branches below override whatever it set on the two
        // businessstatus tags.
        super.changeLabelStyle(labelAp);
        if ("hrpi_baselocation.businessstatus".equals(labelAp.getId())) {
            ComboItem item = ComboItemUtil.findByVaue("hrpi_baselocation", "businessstatus", "1");
            // The tag is blanked unless the option exists, has a non-empty caption and that
            // caption equals the label text exactly; for example, a label showing the caption of
            // any other option loses its text and style.
            if (item == null || item.getCaption() == null || !HRStringUtils.isNotEmpty(item.getCaption().getLocaleValue()) || !item.getCaption().getLocaleValue().equals(labelAp.getName().getLocaleValue())) {
                labelAp.setName(new LocaleString(""));
                labelAp.setStyle(null);
            } else {
                labelAp.setRadius("2px");
                labelAp.setForeColor("#5582F3");
                Style style = labelAp.getStyle();
                if (style == null) {
                    style = new Style();
                    labelAp.setStyle(style);
                }
                // A new border replaces any existing one, so the 1px blue outline is the only
                // border on the badge.
                Border border = new Border();
                border.setTop("1px_solid_#5582F3");
                border.setBottom("1px_solid_#5582F3");
                border.setLeft("1px_solid_#5582F3");
                border.setRight("1px_solid_#5582F3");
                style.setBorder(border);
            }
        } else if ("hrpi_contrworkloc.businessstatus".equals(labelAp.getId())) {
            // Same rule as above, but checked against the hrpi_contrworkloc option list so that
            // entity's own captions are compared.
            ComboItem item = ComboItemUtil.findByVaue("hrpi_contrworkloc", "businessstatus", "1");
            if (item == null || item.getCaption() == null || !HRStringUtils.isNotEmpty(item.getCaption().getLocaleValue()) || !item.getCaption().getLocaleValue().equals(labelAp.getName().getLocaleValue())) {
                labelAp.setName(new LocaleString(""));
                labelAp.setStyle(null);
            } else {
                labelAp.setRadius("2px");
                labelAp.setForeColor("#5582F3");
                Style style = labelAp.getStyle();
                if (style == null) {
                    style = new Style();
                    labelAp.setStyle(style);
                }
                Border border = new Border();
                border.setTop("1px_solid_#5582F3");
                border.setBottom("1px_solid_#5582F3");
                border.setLeft("1px_solid_#5582F3");
                border.setRight("1px_solid_#5582F3");
                style.setBorder(border);
            }
        }
    }


    @Override
    public String getOrderBys(String tableName) {//根据结束日期降序
        // The table name is ignored; the same enddate ordering is returned for both entities.
        return "enddate desc";
    }
}
