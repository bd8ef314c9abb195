/*
 * Configures the shared mobile card editor for two entities, family members and emergency
 * contacts, in one card view. Every field name carries its entity prefix, so each entity
 * contributes its own title, bracket and content fields to the same card layout. Add and delete
 * are switched on and the content title is switched off. Records of both entities are ordered by
 * creation time, and any other table keeps the base class ordering.
 */
package kd.hr.hspm.formplugin.web.mobile.schedule.draw.cardview;

import kd.sdk.hr.hspm.common.dto.FieldDTO;
import kd.hr.hspm.formplugin.web.mobile.schedule.base.AbstractMobCardEdit;

public class ContactMobCardPlugin extends AbstractMobCardEdit {

    @Override
    protected void setTitleField(FieldDTO titleField) {
        // One title field per entity, so whichever entity a record belongs to, its card still has
        // a name in the title.
        titleField.addField("hrpi_familymemb.name");
        titleField.addField("hrpi_emrgcontact.emrgname");
    }

    @Override
    protected void setBracketField(FieldDTO bracketField) {
        bracketField.addField("hrpi_familymemb.familymembship");
        bracketField.addField("hrpi_emrgcontact.emergcontactype");
    }

    @Override
    protected void setContentField(FieldDTO contentFields) {
        contentFields.addField("hrpi_familymemb.mobilephone");
        contentFields.addField("hrpi_familymemb.country");

        contentFields.addField("hrpi_emrgcontact.emrgphone");
        contentFields.addField("hrpi_emrgcontact.country");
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
    protected boolean hasContentTitle() {
        return false;
    }

    @Override
    protected String getOrderBys(String tableName) {
        // The order string gives no direction. Any table other than these two falls through to the
        // base class ordering.
        if ("hrpi_familymemb".equals(tableName) || "hrpi_emrgcontact".equals(tableName)) {
            return "createtime";
        }
        return super.getOrderBys(tableName);
    }
}
