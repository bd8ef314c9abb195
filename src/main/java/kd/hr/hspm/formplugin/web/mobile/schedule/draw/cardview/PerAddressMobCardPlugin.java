/*
 * Configures the mobile card editor for personal addresses. The address type is the title, and the
 * country code and address text are the content. Add and delete are enabled, and every table sorts
 * newest first by creation time.
 */
package kd.hr.hspm.formplugin.web.mobile.schedule.draw.cardview;

import kd.sdk.hr.hspm.common.dto.FieldDTO;
import kd.hr.hspm.formplugin.web.mobile.schedule.base.AbstractMobCardEdit;

public class PerAddressMobCardPlugin extends AbstractMobCardEdit {

    @Override
    protected void setTitleField(FieldDTO titleField) {
        // A single title field, so cards are told apart by address type.
        titleField.addField("hrpi_peraddress.addresstype");
    }

    @Override
    protected void setContentField(FieldDTO contentFields) {
        contentFields.addField("hrpi_peraddress.countrycode");
        contentFields.addField("hrpi_peraddress.addressinfo");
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
