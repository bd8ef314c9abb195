/*
 * Time-axis card for job history. Job, joblevel and jobgrade form the title, and the start and end
 * dates form the time line. Jobclass, jobfamily, jobseq, joblevelscm and jobgradescm make up the
 * content.
 */
package kd.hr.hspm.formplugin.web.employee.cardview;

import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.sdk.hr.hspm.common.dto.FieldDTO;
import kd.sdk.hr.hspm.formplugin.web.file.employee.base.BigElyTimeAxisCardEdit;

/**
 * 任职经历
 *
 */
public class EmpJobRelElyCardPlugin extends BigElyTimeAxisCardEdit {

    @Override
    public void setTitleField(FieldDTO titleField) {
        titleField.addField("hrpi_empjobrel.job");
        titleField.addField("hrpi_empjobrel.joblevel");
        titleField.addField("hrpi_empjobrel.jobgrade");
    }

    @Override
    public void setTimeLineField(List<Tuple<String, String>> timeLineField) {
        timeLineField.add(Tuple.create( "hrpi_empjobrel.startdate", "hrpi_empjobrel.enddate"));
    }

    @Override
    public void setContentField(FieldDTO contentFields) {
        contentFields.addField("hrpi_empjobrel.jobclass");
        contentFields.addField("hrpi_empjobrel.jobfamily");
        contentFields.addField("hrpi_empjobrel.jobseq");
        contentFields.addField("hrpi_empjobrel.joblevelscm");
        contentFields.addField("hrpi_empjobrel.jobgradescm");
    }

    @Override
    public String getOrderBys(String tableName) {
        // The tableName argument is ignored. The newest start date comes first, and the end date,
        // also descending, breaks ties.
        return "startdate desc, enddate desc";
    }
}
