/*
 * Row mapper for a report data set that copies each column by position and replaces two columns by
 * their alias. The age column is computed from the row's birthday and a query date. The job class
 * name column is looked up by the row's job boid. Both inputs come from paramMap, which is keyed
 * by the same column aliases. The result keeps the source RowMeta, so the column layout does not
 * change.
 */
package kd.hr.hspm.formplugin.web.report.func;

import java.util.Date;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class EmpReportCalculateMapFunction extends MapFunction {

    private static final long serialVersionUID = -947693555489046503L;

    private final RowMeta sourceRowMeta;

    /**
     * Keyed by column alias: the age alias maps to a Date, and the job class alias maps to a Map
     * from job boid to display name.
     */
    private final Map<String, Object> paramMap;

    public EmpReportCalculateMapFunction(RowMeta sourceRowMeta, Map<String, Object> paramMap) {
        this.sourceRowMeta = sourceRowMeta;
        this.paramMap = paramMap;
    }

    @Override
    public Object[] map(Row row) {
        Field[] fields = sourceRowMeta.getFields();
        Object[] result = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            // Only exact alias matches are recomputed; every other column is copied from the same
            // index in the row.
            if ("hrpi_pernontsprop.age".equals(field.getAlias())) {
                calculateAge(row, result, i);
            } else if ("hrpi_empjobrel.jobclass.name".equals(field.getAlias())) {
                calculateJobclassName(row, result, i);
            } else {
                result[i] = row.get(i);
            }

        }
        return result;
    }

    private void calculateJobclassName(Row row, Object[] result, int i) {
        Map<Long, String> jobClassLongNameMap = (Map<Long, String>) paramMap.get("hrpi_empjobrel.jobclass.name");
        // When the name map is missing or empty, or has no entry for the job boid, this column
        // stays null instead of taking the row's own value.
        if (!CollectionUtils.isEmpty(jobClassLongNameMap)) {
            Long jobBoid = row.getLong("hrpi_empjobrel.job.boid");
            String jobClassLongName = jobClassLongNameMap.get(jobBoid);
            if (jobClassLongName != null) {
                result[i] = jobClassLongName;
            }
        }
    }

    private void calculateAge(Row row, Object[] result, int i) {
        Date queryDate = (Date) paramMap.get("hrpi_pernontsprop.age");
        Date birthday = row.getDate("hrpi_pernontsprop.birthday");
        // A null birthday leaves the age column null.
        if (!(birthday == null)) {
            // Year difference between the birthday and the query date from paramMap; the result is
            // boxed as a Long.
            long age = HRDateTimeUtils.dateDiff("yyyy", birthday, queryDate);
            result[i] = age;
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        // The source meta is reused as is, so the computed values sit in the same slots as the
        // fields they replace.
        return sourceRowMeta;
    }
}
