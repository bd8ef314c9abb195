/*
 * Configures the mobile card editor for birth records. The birthday is the title, and the number
 * of children and the procreation mode are the content. Add and delete are enabled, and ordering
 * is left to the base class.
 */
package kd.hr.hspm.formplugin.web.mobile.schedule.draw.cardview;

import kd.sdk.hr.hspm.common.dto.FieldDTO;
import kd.hr.hspm.formplugin.web.mobile.schedule.base.AbstractMobCardEdit;

/**
 * @Description 生育信息出生记录插件
 */
public class FertilityInfoMobCardPlugin extends AbstractMobCardEdit {

    @Override
    protected void setTitleField(FieldDTO titleField) {
        titleField.addField("hrpi_fertilityinfo.birthday");
    }

    @Override
    protected void setContentField(FieldDTO contentField) {
        contentField.addField("hrpi_fertilityinfo.childrennumber");
        contentField.addField("hrpi_fertilityinfo.procreatmode");
    }

    @Override
    protected boolean hasAddOperate() {
        return true;
    }

    @Override
    protected boolean hasDeleteOperate() {
        return true;
    }

}
