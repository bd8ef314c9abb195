/*
 * Form plugin for professional title records whose only added behaviour is saving attachments. The
 * primary key of the record in the form model goes to IPerprotitleService.saveAttachment together
 * with the DTO's source key, the attachment maps and the set of uids to remove.
 */
package kd.hr.hspm.formplugin.web.infoclassify.perprotitle;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hspm.business.domian.service.infoclassify.IPerprotitleService;
import kd.sdk.hr.hspm.common.dto.InfoClassifyEntityKeyDTO;
import kd.hr.hspm.formplugin.web.infoclassify.basic.InfoClassifyAttachmentEditPlugin;

/**
 * 职称表单插件
 */
public class PerprotitleEditPlugin extends InfoClassifyAttachmentEditPlugin {

    private final IPerprotitleService perprotitleService = IPerprotitleService.getInstance();

    protected void doOperationWithAttachment(List<Map<String, Object>> attachments, Set<String> removeUidSet, InfoClassifyEntityKeyDTO infoClassifyEntityKeyDTO) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // The cast requires the record's primary key to be a Long.
        Long pkId = (Long) dataEntity.getPkValue();
        perprotitleService.saveAttachment(infoClassifyEntityKeyDTO.getSourceKey(), pkId, attachments, removeUidSet);
    }

}
