/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** How an entity is released for queries: rows of hbp_entityreleaseinfo (entity, datasourcetype, ksqlquerytype, ksqluseunion). */
public class EntityReleaseInfoService {
    public static DynamicObject getEntityReleaseInfoByName(String entityName) {
        return new HRBaseServiceHelper("hbp_entityreleaseinfo").queryOne("datasourcetype,ksqlquerytype,ksqluseunion",
                new QFilter("entity", "=", entityName));
    }
}
