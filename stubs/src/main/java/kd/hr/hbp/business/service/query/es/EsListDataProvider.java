/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.business.service.query.es;

import kd.hr.hbp.business.service.query.HRListDataProvider;

/** The list data provider of entities released to ES; in the stand-in it reads the store. */
public class EsListDataProvider extends HRListDataProvider {
    public EsListDataProvider(String pageId) {
    }
}
