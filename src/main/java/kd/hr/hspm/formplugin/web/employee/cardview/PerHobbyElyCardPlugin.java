/*
 * Small card that shows the interest, hobby and letter fields as content. isgroupNameTitle and the
 * add, delete and edit hooks all return true.
 */
package kd.hr.hspm.formplugin.web.employee.cardview;

import kd.sdk.hr.hspm.common.dto.FieldDTO;
import kd.sdk.hr.hspm.formplugin.web.file.employee.base.SmallElyCardEdit;

public class PerHobbyElyCardPlugin extends SmallElyCardEdit {

    @Override
    protected boolean isgroupNameTitle(){
        return true;
    }

    @Override
    public void setContentField(FieldDTO contentFields) {
        contentFields.addField("hrpi_perhobby.interest");
        contentFields.addField("hrpi_perhobby.hobby");
        contentFields.addField("hrpi_perhobby.letter");
    }

    @Override
    public boolean hasAddOperate() {
        return true;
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
    public String getOrderBys(String tableName) {
        // Every table this card queries is ordered newest createtime first, whatever tableName is
        // passed.
        return "createtime desc";
    }
}
