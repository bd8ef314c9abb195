/*
 * Small card for language skills. The language is the title, languagecert and grade form the
 * content, and the add, edit and delete hooks all return true.
 */
package kd.hr.hspm.formplugin.web.employee.cardview;

import kd.sdk.hr.hspm.common.dto.FieldDTO;
import kd.sdk.hr.hspm.formplugin.web.file.employee.base.SmallElyCardEdit;

public class LanguageSkillsElyCardPlugin extends SmallElyCardEdit {

    @Override
    public void setTitleField(FieldDTO titleField) {
        titleField.addField("hrpi_languageskills.language");
    }

    @Override
    public void setContentField(FieldDTO contentFields) {
        contentFields.addField("hrpi_languageskills.languagecert");
        contentFields.addField("hrpi_languageskills.grade");
    }

    @Override
    public boolean hasDeleteOperate() {
        return true;
    }

    @Override
    public boolean hasEditOperate() {
        return true;
    }

    @Override
    public boolean hasAddOperate() {
        return true;
    }

    @Override
    public String getOrderBys(String tableName) {
        // The tableName argument is ignored, and descending createtime lists the newest record
        // first.
        return "createtime desc";
    }
}
