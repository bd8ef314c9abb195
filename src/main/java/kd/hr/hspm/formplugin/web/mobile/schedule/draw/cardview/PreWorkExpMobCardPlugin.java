/*
 * Configures the mobile card editor for previous work experience. The unit and department form the
 * title, and position, start date and end date form the content. The two dates are also paired for
 * the timeline. Add and delete are enabled, the content title is hidden, and the position label is
 * drawn in the darker text colour.
 */
package kd.hr.hspm.formplugin.web.mobile.schedule.draw.cardview;

import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.metadata.form.control.LabelAp;
import kd.sdk.hr.hspm.common.dto.FieldDTO;
import kd.hr.hspm.formplugin.web.mobile.schedule.base.AbstractMobCardEdit;

public class PreWorkExpMobCardPlugin extends AbstractMobCardEdit {

    @Override
    protected void setTitleField(FieldDTO titleField) {
        titleField.addField("hrpi_preworkexp.unitname");
        titleField.addField("hrpi_preworkexp.department");
    }

    @Override
    protected void setContentField(FieldDTO contentFields) {
        contentFields.addField("hrpi_preworkexp.position");
        contentFields.addField("hrpi_preworkexp.startdate");
        contentFields.addField("hrpi_preworkexp.enddate");
    }

    @Override
    protected void setTimeLineField(List<Tuple<String, String>> timeLineField) {
        timeLineField.add(Tuple.create("hrpi_preworkexp.startdate", "hrpi_preworkexp.enddate"));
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
    protected boolean hasContentTitle() {
        return false;
    }

    @Override
    protected void changeLabel(LabelAp labelAp){
        // Only the position label is recoloured; all other labels keep the colours they already
        // have.
        if ("hrpi_preworkexp.position".equals(labelAp.getId())){
            labelAp.setForeColor("#212121");
        }
    }

    @Override
    protected String getOrderBys(String tableName) {
        // The latest start date comes first, then the latest end date, and creation time breaks
        // ties between records with identical dates.
        return "startdate desc,enddate desc,createtime desc";
    }
}
