/*
 * Form plugin for reward and punishment records whose only added behaviour is saving attachments.
 * The primary key of the record in the form model goes to IPerrprecordService.saveAttachment with
 * the DTO's source key, the attachment maps and the uids to remove.
 */
package kd.hr.hspm.formplugin.web.infoclassify.perrprecord;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hspm.business.domian.service.infoclassify.IPerrprecordService;
import kd.sdk.hr.hspm.common.dto.InfoClassifyEntityKeyDTO;
import kd.hr.hspm.formplugin.web.infoclassify.basic.InfoClassifyAttachmentEditPlugin;

/**
 * 奖惩记录表单插件
 */
public class PerrprecordEditPlugin extends InfoClassifyAttachmentEditPlugin {

    private final IPerrprecordService perrprecordService = IPerrprecordService.getInstance();

    protected void doOperationWithAttachment(List<Map<String, Object>> attachments, Set<String> removeUidSet, InfoClassifyEntityKeyDTO infoClassifyEntityKeyDTO) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // The cast requires the record's primary key to be a Long.
        Long pkId = (Long) dataEntity.getPkValue();
        perrprecordService.saveAttachment(infoClassifyEntityKeyDTO.getSourceKey(), pkId, attachments, removeUidSet);
    }

}
