/*
 * Configures the mobile card editor for employee job-relation records. The start and end dates
 * fill both the title and a timeline pair, and job, level, grade and variation type fill the
 * content. Add and delete are not overridden, so they keep the base class behaviour.
 */
package kd.hr.hspm.formplugin.web.mobile.schedule.draw.cardview;

import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.sdk.hr.hspm.common.dto.FieldDTO;
import kd.hr.hspm.formplugin.web.mobile.schedule.base.AbstractMobCardEdit;

public class EmpJobRelMobCardPlugin extends AbstractMobCardEdit {

    @Override
    protected void setTitleField(FieldDTO titleField) {
        titleField.addField("hrpi_empjobrel.startdate");
        titleField.addField("hrpi_empjobrel.enddate");
    }

    @Override
    protected void setTimeLineField(List<Tuple<String, String>> timeLineField) {
        // The tuple holds the start field first and the end field second, both from the same
        // entity.
        timeLineField.add(Tuple.create("hrpi_empjobrel.startdate", "hrpi_empjobrel.enddate"));
    }

    @Override
    protected void setContentField(FieldDTO contentFields) {
        contentFields.addField("hrpi_empjobrel.job");
        contentFields.addField("hrpi_empjobrel.joblevel");
        contentFields.addField("hrpi_empjobrel.jobgrade");
        contentFields.addField("hrpi_empjobrel.variationtype");
    }

    @Override
    protected String getOrderBys(String tableName) {
        // The tableName argument is ignored, so every table sorts by the latest start date, then
        // by the latest end date.
        return "startdate desc, enddate desc";
    }
}
