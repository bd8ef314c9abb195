/*
 * Saves the attachments of an employee record through the matching domain service. The base
 * attachment edit plugin collects the attachment list and the removal set and calls the hook
 * below, which adds the record's primary key and the entity's source key.
 */
package kd.hr.hspm.formplugin.web.infoclassify.empproexp;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hspm.business.domian.service.infoclassify.IEmpproexpService;
import kd.sdk.hr.hspm.common.dto.InfoClassifyEntityKeyDTO;
import kd.hr.hspm.formplugin.web.infoclassify.basic.InfoClassifyAttachmentEditPlugin;

public class EmpproexpEditPlugin extends InfoClassifyAttachmentEditPlugin {

    private final IEmpproexpService empproexpService = IEmpproexpService.getInstance();

    @Override
    protected void doOperationWithAttachment(final List<Map<String, Object>> attachments,
                                             final Set<String> removeUidSet, final InfoClassifyEntityKeyDTO infoClassifyEntityKeyDTO) {

        DynamicObject dataEntity = this.getModel().getDataEntity();
        // The cast expects a Long primary key, and that key is what ties the saved attachments to
        // this record.
        Long pkId = (Long) dataEntity.getPkValue();

        empproexpService.saveAttachment(infoClassifyEntityKeyDTO.getSourceKey(), pkId, attachments, removeUidSet);
    }

}
