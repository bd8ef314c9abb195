/*
 * Configures one mobile card view over two entities, base locations and contracted work locations.
 * The title takes the location field from each, and the content takes each entity's start and end
 * dates. enableEnterDetail returns false, and add and delete are not overridden. Every table sorts
 * newest first by creation time.
 */
package kd.hr.hspm.formplugin.web.mobile.schedule.draw.cardview;

import kd.sdk.hr.hspm.common.dto.FieldDTO;
import kd.hr.hspm.formplugin.web.mobile.schedule.base.AbstractMobCardEdit;

public class WorkPlaceMobCardPlugin extends AbstractMobCardEdit {

    @Override
    protected void setTitleField(FieldDTO titleField) {
        titleField.addField("hrpi_baselocation.location");
        titleField.addField("hrpi_contrworkloc.agreedlocation");
    }

    @Override
    protected boolean enableEnterDetail() {
        return false;
    }

    @Override
    protected void setContentField(FieldDTO contentFields) {
        contentFields.addField("hrpi_baselocation.startdate");
        contentFields.addField("hrpi_baselocation.enddate");

        contentFields.addField("hrpi_contrworkloc.startdate");
        contentFields.addField("hrpi_contrworkloc.enddate");
    }

    @Override
    protected String getOrderBys(String tableName) {
        return "createtime desc";
    }
}
