/*
 * Configures the mobile card editor for personal hobbies. Only content fields are set: interest,
 * hobby and letter. The title stays as the base class leaves it. Add and delete are enabled, and
 * records are listed newest first.
 */
package kd.hr.hspm.formplugin.web.mobile.schedule.draw.cardview;

import kd.sdk.hr.hspm.common.dto.FieldDTO;
import kd.hr.hspm.formplugin.web.mobile.schedule.base.AbstractMobCardEdit;

public class PerHobbyMobCardPlugin extends AbstractMobCardEdit {

    @Override
    protected void setContentField(FieldDTO contentFields) {
        contentFields.addField("hrpi_perhobby.interest");
        contentFields.addField("hrpi_perhobby.hobby");
        contentFields.addField("hrpi_perhobby.letter");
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
