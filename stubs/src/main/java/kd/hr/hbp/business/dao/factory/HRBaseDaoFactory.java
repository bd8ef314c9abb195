/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.business.dao.factory;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** The data access object of an entity of the run's store. */
public class HRBaseDaoFactory {
    public static HRBaseServiceHelper getInstance(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }
}
