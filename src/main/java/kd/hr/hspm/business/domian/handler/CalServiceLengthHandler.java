package kd.hr.hspm.business.domian.handler;

import java.math.BigDecimal;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;

/**
 * 工龄计算
 */
public class CalServiceLengthHandler {

    /**
     * 延续劳动关系的工龄：从员工各劳动关系（当前版本）中最早的开始日期算起
     *
     * @param empEntRels 劳动关系
     * @param endType    截止方式："0" 截止今天，其余截止劳动关系的结束日期
     * @param unit       单位："1" 年（两位小数），其余为天
     * @return 员工 id 与工龄
     */
    public static Map<Long, BigDecimal> calcEmpentrelContinuation(List<DynamicObject> empEntRels, String endType, String unit) {
        Map<Long, BigDecimal> result = new HashMap<>(empEntRels.size());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_empentrel");
        for (DynamicObject empEntRel : empEntRels) {
            long employeeId = empEntRel.getLong("employee.id");
            QFilter filter = new QFilter("employee.id", "=", employeeId);
            filter.and(new QFilter("iscurrentversion", "=", Boolean.TRUE));
            Date firstStartDate = Arrays.stream(helper.query("startdate", new QFilter[]{filter}))
                    .map(row -> row.getDate("startdate")).filter(Objects::nonNull).min(Comparator.naturalOrder())
                    .orElse(empEntRel.getDate("startdate"));
            Date endDate = "0".equals(endType) || empEntRel.getDate("enddate") == null ? new Date() : empEntRel.getDate("enddate");
            if (firstStartDate == null) {
                continue;
            }
            result.put(employeeId, "1".equals(unit) ? BusinessUtils.calcYearsDiff(endDate, firstStartDate)
                    : BigDecimal.valueOf(ChronoUnit.DAYS.between(firstStartDate.toInstant(), endDate.toInstant())));
        }
        return result;
    }
}
