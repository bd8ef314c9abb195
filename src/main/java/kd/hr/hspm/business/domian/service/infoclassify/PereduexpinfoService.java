/*
 * Education experience service over PereduexpinfoRepository. getPereduexpinfoAndSetValue copies
 * the experience's fields onto a form data object wherever the property names match. It then
 * spreads each certificate onto fields suffixed with its type id, so one flat object carries the
 * experience and all its certificates. queryMapPereduexpcert keys certificates by type.
 * Attachments are removed either by listed uids or as every attachment on the standard panel of
 * each given record.
 */
package kd.hr.hspm.business.domian.service.infoclassify;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hspm.business.domian.repository.infoclassify.PereduexpinfoRepository;

/**
 * 教育经历服务：教育证件按证件类型展开在教育经历的动态字段上（字段_证件类型id）
 */
public class PereduexpinfoService implements IPereduexpinfoService {

    /**
     * The panel whose attachments the bulk removal lists and deletes.
     */
    private static final String ATTACHMENT_PANEL = "attachmentpanelap_std";

    private final PereduexpinfoRepository repository = PereduexpinfoRepository.getInstance();

    @Override
    public DynamicObject[] queryAllCerttypeNoFilter() {
        return repository.queryAllCerttype();
    }

    @Override
    public void getPereduexpinfoAndSetValue(Long pkId, DynamicObject dataEntity) {
        DynamicObject pereduexpinfo = repository.loadPereduexpinfo(pkId);
        // A missing experience leaves dataEntity unchanged.
        if (pereduexpinfo == null) {
            return;
        }
        for (IDataEntityProperty property : pereduexpinfo.getDynamicObjectType().getProperties()) {
            // Only properties that also exist on dataEntity are copied. Any others are skipped
            // without error.
            if (dataEntity.getDynamicObjectType().getProperties().containsKey(property.getName())) {
                dataEntity.set(property.getName(), pereduexpinfo.get(property.getName()));
            }
        }
        for (DynamicObject cert : repository.queryPereduexpcerts(pkId)) {
            // For example, a property p of a certificate whose type id is 1001 is written to
            // dataEntity's field p_1001, so certificates of different types fill separate fields.
            String suffix = "_" + cert.getLong("certtype.id");
            for (IDataEntityProperty property : cert.getDynamicObjectType().getProperties()) {
                if (dataEntity.getDynamicObjectType().getProperties().containsKey(property.getName() + suffix)) {
                    // If two certificates share a type, the later one overwrites the suffixed
                    // fields of the earlier.
                    dataEntity.set(property.getName() + suffix, cert.get(property.getName()));
                }
            }
        }
    }

    @Override
    public Map<Long, DynamicObject> queryMapPereduexpcert(Long pkId) {
        Map<Long, DynamicObject> certs = new LinkedHashMap<>();
        for (DynamicObject cert : repository.queryPereduexpcerts(pkId)) {
            // Keyed by certificate type id. A second certificate of the same type replaces the
            // first but keeps the first one's position.
            certs.put(cert.getLong("certtype.id"), cert);
        }
        return certs;
    }

    @Override
    public int queryExistsByPersonId(long personId) {
        return repository.countByPersonId(personId);
    }

    @Override
    public DynamicObject getPereduexpcertIdByPereduexpIdAndCerttypeId(Long pereduexpinfoId, long certtypeId) {
        return repository.queryPereduexpcert(pereduexpinfoId, certtypeId);
    }

    @Override
    public void removeAttachment(String formKey, Long pkId, Set<String> uids) {
        for (String uid : uids) {
            AttachmentServiceHelper.remove(formKey, pkId, uid);
        }
    }

    @Override
    public void removeAttachment(String formKey, List<Long> pkIds) {
        for (Long pkId : pkIds) {
            // Lists every attachment on the standard panel of each record and removes them one at
            // a time by uid.
            for (Map<String, Object> attachment : AttachmentServiceHelper.getAttachments(formKey, pkId, ATTACHMENT_PANEL)) {
                AttachmentServiceHelper.remove(formKey, pkId, attachment.get("uid"));
            }
        }
    }
}
