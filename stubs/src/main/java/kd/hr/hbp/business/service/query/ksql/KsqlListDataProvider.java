/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.business.service.query.ksql;

import kd.bos.form.IFormView;
import kd.hr.hbp.business.service.query.HRListDataProvider;

/** The list data provider of entities released to KSQL; in the stand-in it reads the store. */
public class KsqlListDataProvider extends HRListDataProvider {
    public KsqlListDataProvider(IFormView view, KsqlConfig config, String queryType, boolean useUnion, boolean hrPermission) {
    }
}
