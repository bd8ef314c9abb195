/*
 * Configures the mobile card editor for language skills. The language is the title, and the
 * certificate and grade are the content. Add and delete are enabled, and records are listed newest
 * first for whatever table is asked.
 */
package kd.hr.hspm.formplugin.web.mobile.schedule.draw.cardview;

import kd.sdk.hr.hspm.common.dto.FieldDTO;
import kd.hr.hspm.formplugin.web.mobile.schedule.base.AbstractMobCardEdit;

public class LanguageSkillsMobCardPlugin extends AbstractMobCardEdit {

    @Override
    protected void setTitleField(FieldDTO titleField) {
        // The title has one field, so each card is headed by its language alone.
        titleField.addField("hrpi_languageskills.language");
    }

    @Override
    protected void setContentField(FieldDTO contentFields) {
        contentFields.addField("hrpi_languageskills.languagecert");
        contentFields.addField("hrpi_languageskills.grade");
    }

    @Override
    protected boolean hasDeleteOperate() {
        return true;
    }

    @Override
    protected boolean hasAddOperate() {
        return true;
    }

    @Override
    protected String getOrderBys(String tableName) {
        // 按照创建时间降序
        return "createtime desc";
    }
}
