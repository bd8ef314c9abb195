/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/** Dates of the history model: an open end is stored as 2999-12-31. */
public class HisEffDateCommonService {
    private static final HisEffDateCommonService INSTANCE = new HisEffDateCommonService();

    public static HisEffDateCommonService getInstance() {
        return INSTANCE;
    }

    public Date getDate2999(Object timeZone) {
        return Date.from(LocalDate.of(2999, 12, 31).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
