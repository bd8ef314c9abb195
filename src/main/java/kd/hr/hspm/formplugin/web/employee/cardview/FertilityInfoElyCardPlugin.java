/*
 * Small card for fertility records with the birthday, childrennumber and procreatmode fields as
 * content. isgroupNameTitle and the add, edit and delete hooks all return true.
 */
package kd.hr.hspm.formplugin.web.employee.cardview;

import kd.sdk.hr.hspm.common.dto.FieldDTO;
import kd.sdk.hr.hspm.formplugin.web.file.employee.base.SmallElyCardEdit;

public class FertilityInfoElyCardPlugin extends SmallElyCardEdit {

    @Override
    protected boolean isgroupNameTitle() {
        return true;
    }

    @Override
    public void setContentField(FieldDTO contentFields) {
        contentFields.addField("hrpi_fertilityinfo.birthday");
        contentFields.addField("hrpi_fertilityinfo.childrennumber");
        contentFields.addField("hrpi_fertilityinfo.procreatmode");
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
    public boolean hasDeleteOperate() {
        return true;
    }
}
