/*
 * Supplies the skill card for entity hrpi_rsmproskl: the name is the title, familiarity and
 * description are the content, and add, edit and delete are all enabled.
 */
package kd.hr.hspm.formplugin.web.employee.cardview;

import kd.sdk.hr.hspm.common.dto.FieldDTO;
import kd.sdk.hr.hspm.formplugin.web.file.employee.base.SmallElyCardEdit;

/**
 * @desc 技能熟悉度插件
 */
public class RsmprosklElyCardPlugin extends SmallElyCardEdit {


    @Override
    public void setTitleField(FieldDTO titleField) {
        //放要显示的字段
        titleField.addField("hrpi_rsmproskl.name");
    }


    @Override
    public void setContentField(FieldDTO contentFields) {
        //放要显示的字段
        contentFields.addField("hrpi_rsmproskl.familiarityid");
        contentFields.addField("hrpi_rsmproskl.description");
    }

    @Override//新增
    public boolean hasAddOperate() {
        return true;
    }

    @Override//删除
    public boolean hasDeleteOperate() {
        return true;
    }

    @Override//修改
    public boolean hasEditOperate() {
        return true;
    }


    @Override
    public String getOrderBys(String tableName) {
        // The table name is ignored; records are shown with the newest creation time first.
        return "createtime desc";
    }
}
