/*
 * Handles attachments for a work-history record. The inherited attachment edit flow calls
 * doOperationWithAttachment, which reads the primary key of the form's current data entity. It
 * passes that key, the DTO's source key, the attachment maps and the id set to
 * IPreworkexpService.saveAttachment.
 */
package kd.hr.hspm.formplugin.web.infoclassify.preworkexp;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hspm.business.domian.service.infoclassify.IPreworkexpService;
import kd.sdk.hr.hspm.common.dto.InfoClassifyEntityKeyDTO;
import kd.hr.hspm.formplugin.web.infoclassify.basic.InfoClassifyAttachmentEditPlugin;

/**
 * hspm 工作简历信息分类编辑插件
 */
public class PreworkexpEditPlugin extends InfoClassifyAttachmentEditPlugin {
    private final IPreworkexpService preworkexpService = IPreworkexpService.getInstance();

    @Override
    protected void doOperationWithAttachment(List<Map<String, Object>> attachs, Set<String> didSet, InfoClassifyEntityKeyDTO infoClassifyEntityKeyDTO) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // The cast requires the primary key to be a Long; any other key type throws
        // ClassCastException here.
        Long pkId = (Long) dataEntity.getPkValue();
        preworkexpService.saveAttachment(infoClassifyEntityKeyDTO.getSourceKey(), pkId, attachs, didSet);
    }
}
