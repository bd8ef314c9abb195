/*
 * Form plugin for occupational qualification records that saves attachments through
 * IPerocpqualService and ties the expiration date field to the isnofixedterm checkbox. The same
 * BusinessUtils.dateChangedAfterSelected call runs before data binding with true and again on each
 * change of isnofixedterm with false, so the date field follows the checkbox both when the form
 * opens and when the user edits it.
 */
package kd.hr.hspm.formplugin.web.infoclassify.perocpqual;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.hr.hspm.business.domian.service.infoclassify.IPerocpqualService;
import kd.sdk.hr.hspm.common.dto.InfoClassifyEntityKeyDTO;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.hr.hspm.formplugin.web.infoclassify.basic.InfoClassifyAttachmentEditPlugin;

/**
 * 执业资质表单插件
 */
public class PerocpqualEditPlugin extends InfoClassifyAttachmentEditPlugin {

    /**
     * Obtained once per plugin instance and used only by the attachment save below.
     */
    private final IPerocpqualService perocpqualService = IPerocpqualService.getInstance();

    /**
     * Takes the primary key of the record now in the form model, which the cast requires to be a
     * Long, and passes it to saveAttachment along with the DTO's source key, the attachment maps
     * and the uids to remove.
     */
    protected void doOperationWithAttachment(List<Map<String, Object>> attachments, Set<String> removeUidSet, InfoClassifyEntityKeyDTO infoClassifyEntityKeyDTO) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Long pkId = (Long) dataEntity.getPkValue();
        perocpqualService.saveAttachment(infoClassifyEntityKeyDTO.getSourceKey(), pkId, attachments, removeUidSet);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            //是否长期
            case "isnofixedterm":
                BusinessUtils.dateChangedAfterSelected(this.getView(), "isnofixedterm", "expirationdate", false);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        BusinessUtils.dateChangedAfterSelected(this.getView(), "isnofixedterm", "expirationdate", true);
    }
}
