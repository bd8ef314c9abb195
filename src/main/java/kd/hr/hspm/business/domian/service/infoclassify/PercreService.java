/*
 * Personal credential service. It inherits attachment saving and adds per-uid removal, a
 * default-property lookup and duplicate checks. Each query filters through currentOf, which keeps
 * only the person's current-version rows with datastatus "1", in hrpi_percre or hrpi_pernontsprop.
 */
package kd.hr.hspm.business.domian.service.infoclassify;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 个人证件服务：证件与人员默认属性只读当前版本的有效数据
 */
public class PercreService extends InfoClassifyAttachmentService implements IPercreService {

    private final HRBaseServiceHelper percreHelper = new HRBaseServiceHelper("hrpi_percre");

    private final HRBaseServiceHelper pernontspropHelper = new HRBaseServiceHelper("hrpi_pernontsprop");

    @Override
    public void removeAttachment(String sourceKey, Long pkId, Set<String> removeUidSet) {
        for (String uid : removeUidSet) {
            AttachmentServiceHelper.remove(sourceKey, pkId, uid);
        }
    }

    @Override
    public DynamicObject getPernontspropInfoByPersonId(long personId) {
        // Applies the same current-version and datastatus filter used for credentials, but to
        // hrpi_pernontsprop.
        return pernontspropHelper.queryOne("name,gender,folk,nationality,birthday", currentOf(personId));
    }

    @Override
    public boolean isExistsByCredentialstype(long pkId, long personId, long credentialstypeId) {
        QFilter filter = currentOf(personId).and(new QFilter("credentialstype.id", "=", credentialstypeId));
        // Excluding pkId stops the record being edited from matching itself. For example, when the
        // person already has another current credential of the same type, the result is true.
        return percreHelper.queryOne("id", filter.and(new QFilter("id", "<>", pkId))) != null;
    }

    @Override
    public int queryOtherExistsByPersonIdAndPkId(long personId, Long pkId) {
        // A null pkId becomes 0, so for a new record all of the person's current credentials are
        // counted.
        QFilter filter = currentOf(personId).and(new QFilter("id", "<>", pkId == null ? 0L : pkId));
        return percreHelper.query("id", new QFilter[]{filter}).length;
    }

    /**
     * Builds a new filter on each call, so each caller chains its own extra conditions.
     */
    private static QFilter currentOf(long personId) {
        return new QFilter("person.id", "=", personId).and(new QFilter("iscurrentversion", "=", "1"))
                .and(new QFilter("datastatus", "=", "1"));
    }
}
