/*
 * Computes continuous service length in years for each employee. The given relation counts from
 * its start date to today. Every other current-version employment relation with the same employee
 * mid adds its start-to-end span, including the end day. The days helper turns both dates into
 * local dates in the system zone before counting, so time of day plays no part.
 */
package kd.hr.hspm.business.domian.handler;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;

/**
 * 工龄（司龄）计算
 */
public class CalServiceLengthHandler {

    private static final int DAYS_OF_YEAR = 365;

    /**
     * 延续计算：同一员工（按员工 mid）此前各段雇佣关系的天数（开始到结束），加上本段从开始日期到今天的天数，合计折算为年
     *
     * @param empEntRels 本段雇佣关系（employee、startdate、boid）
     * @param calType    计算口径，"1" 为计算到今天
     * @param unit       单位，"1" 为年
     * @return 员工 mid 与工龄（年，两位小数）
     */
    public static Map<Long, BigDecimal> calcEmpentrelContinuation(List<DynamicObject> empEntRels, String calType, String unit) {
        Map<Long, BigDecimal> result = new HashMap<>(empEntRels.size());
        for (DynamicObject empEntRel : empEntRels) {
            long mid = empEntRel.getLong("employee.mid");
            long days = days(empEntRel.getDate("startdate"), new Date());
            QFilter earlier = new QFilter("employee.mid", "=", mid);
            // Earlier stints are the current versions that share the employee mid. This relation's
            // own boid is excluded, so its days are not counted twice.
            earlier.and(new QFilter("iscurrentversion", "=", "1")).and(new QFilter("boid", "<>", empEntRel.getLong("boid")));
            for (DynamicObject before : new HRBaseServiceHelper("hrpi_empentrel").query("startdate,enddate", new QFilter[]{earlier})) {
                // 此前各段含结束当天
                days += days(before.getDate("startdate"), before.getDate("enddate")) + 1;
            }
            // Total days divided by 365 at two decimals, using the configured business rounding
            // mode. For example, 1000 days is 2.7397…, which gives 2.74 under HALF_UP or 2.73
            // under DOWN. A mid that appears twice in the input keeps only its last result.
            result.put(mid, BigDecimal.valueOf(days).divide(BigDecimal.valueOf(DAYS_OF_YEAR), 2, BusinessUtils.getBusiYearRoundingMode()));
        }
        return result;
    }

    /**
     * 两个日期相隔的天数，任一为空时为 0
     */
    private static long days(Date startDate, Date endDate) {
        if (startDate == null || endDate == null) {
            return 0L;
        }
        // Counts whole calendar days between the two local dates. The result is negative when the
        // end date is before the start date.
        return ChronoUnit.DAYS.between(startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate(),
                endDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
    }
}
