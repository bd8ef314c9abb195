/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;

import host.Host;

/**
 * Versions of a record without a time line: each row is written to the store as the current
 * version; a row without a business object (boid 0) starts one under its own new id.
 */
public class NoLineTimeHisVersionChangeService {
    private static final NoLineTimeHisVersionChangeService INSTANCE = new NoLineTimeHisVersionChangeService();

    public static NoLineTimeHisVersionChangeService getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] handleNoLineData(HisVersionParamBo paramBo) {
        for (DynamicObject row : paramBo.getHisDyns()) {
            if (row.getLong("id") == 0L) {
                row.set("id", Host.current().store().genLongId());
            }
            if (row.getLong("boid") == 0L) {
                row.set("boid", row.getLong("id"));
            }
            row.set("iscurrentversion", Boolean.TRUE);
            Host.current().store().save(row);
        }
        return paramBo.getHisDyns();
    }
}
