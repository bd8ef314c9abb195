/*
 * Small card for personal addresses. Addresstype is the title, and countrycode, addressinfo and
 * description form the content. The add, delete and edit hooks all return true.
 */
package kd.hr.hspm.formplugin.web.employee.cardview;

import kd.sdk.hr.hspm.common.dto.FieldDTO;
import kd.sdk.hr.hspm.formplugin.web.file.employee.base.SmallElyCardEdit;

public class PerAddressElyCardPlugin extends SmallElyCardEdit {

    @Override
    public void setTitleField(FieldDTO titleField) {
        titleField.addField("hrpi_peraddress.addresstype");
    }

    @Override
    public void setContentField(FieldDTO contentFields) {
        contentFields.addField("hrpi_peraddress.countrycode");
        contentFields.addField("hrpi_peraddress.addressinfo");
        contentFields.addField("hrpi_peraddress.description");
    }

    @Override
    public boolean hasDeleteOperate() {
        return true;
    }

    @Override
    public boolean hasAddOperate() {
        return true;
    }

    @Override
    public boolean hasEditOperate() {
        return true;
    }

    @Override
    public String getOrderBys(String tableName) {
        // The tableName argument is ignored, and the most recently created address comes first.
        return "createtime desc";
    }
}
