/*
 * Handles attachments for an invention-patent record. When the inherited attachment flow calls
 * doOperationWithAttachment, it takes the primary key of the current data entity. It then hands
 * that key, the DTO's source key, the attachment list and the id set to
 * IRsmpatinvService.saveAttachment.
 */
package kd.hr.hspm.formplugin.web.infoclassify.rsmpatinv;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hspm.business.domian.service.infoclassify.IRsmpatinvService;
import kd.sdk.hr.hspm.common.dto.InfoClassifyEntityKeyDTO;
import kd.hr.hspm.formplugin.web.infoclassify.basic.InfoClassifyAttachmentEditPlugin;

/**
 * @description 发明专利
 */
public class RsmpatinvEditPlugin extends InfoClassifyAttachmentEditPlugin {
    private final IRsmpatinvService rsmpatinvService = IRsmpatinvService.getInstance();

    @Override
    protected void doOperationWithAttachment(List<Map<String, Object>> attachs, Set<String> didSet, InfoClassifyEntityKeyDTO infoClassifyEntityKeyDTO) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Casting to Long means the form's key field must hold a Long value.
        Long pkId = (Long) dataEntity.getPkValue();
        rsmpatinvService.saveAttachment(infoClassifyEntityKeyDTO.getSourceKey(), pkId, attachs, didSet);
    }
}
