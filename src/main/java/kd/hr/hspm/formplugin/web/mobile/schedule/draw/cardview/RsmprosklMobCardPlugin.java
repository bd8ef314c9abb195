/*
 * Configures the mobile card editor for professional skills. The skill name is the title and the
 * familiarity value is shown as a tag. No content fields are overridden. Add and delete are
 * enabled, and every table sorts newest first by creation time.
 */
package kd.hr.hspm.formplugin.web.mobile.schedule.draw.cardview;

import kd.sdk.hr.hspm.common.dto.FieldDTO;
import kd.hr.hspm.formplugin.web.mobile.schedule.base.AbstractMobCardEdit;

public class RsmprosklMobCardPlugin extends AbstractMobCardEdit {

    @Override
    protected void setTitleField(FieldDTO titleField) {
        titleField.addField("hrpi_rsmproskl.name");
    }


    @Override
    protected void setTagField(FieldDTO tagField) {
        tagField.addField("hrpi_rsmproskl.familiarityid");
    }


    @Override
    protected boolean hasAddOperate() {
        return true;
    }


    @Override
    protected boolean hasDeleteOperate() {
        return true;
    }



    @Override
    protected String getOrderBys(String tableName) {
        // 按照创建时间降序
        return "createtime desc";
    }

}
