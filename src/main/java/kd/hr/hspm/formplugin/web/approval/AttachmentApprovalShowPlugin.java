/*
 * Fills an attachment panel from one approval data item passed in as custom params: "data" is a
 * map and "key" names the entry holding the field value. The map's field type picks the path. A
 * picture value is converted by AttachmentUtil into attachment entries; an attachment value other
 * than "0" is looked up through AttachmentServiceHelper by entity name, value and field name.
 * Either list is adjusted and pushed to the client panel before binding.
 */
package kd.hr.hspm.formplugin.web.approval;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hspm.business.util.AttachmentUtil;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;

/**
 * 在附件面板中展示审批数据里的照片、附件字段
 */
public class AttachmentApprovalShowPlugin extends HRDynamicFormBasePlugin {

    private static final Log LOGGER = LogFactory.getLog(AttachmentApprovalShowPlugin.class);

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        Map<String , Object> item =  (Map<String , Object> )getView().getFormShowParameter().getCustomParam("data");
        String key = (String)getView().getFormShowParameter().getCustomParam("key");
        // Without the data map or the key, the panel is left as it is.
        if(item == null ||HRStringUtils.isEmpty(key))
            return;
        String entityName = (String)item.get("entityname");
        String value = (String)item.get(key);
        String fieldType = (String)item.get("fieldtype");
        // Field types other than picture and attachment fall through, and the panel gets no data.
        FieldTypeEnum fieldTypeEnum = FieldTypeEnum.geCodeByFieldType(fieldType);
        if(fieldTypeEnum == FieldTypeEnum.PICTURE){
            if(HRStringUtils.isNotEmpty(value))
                setAttachmentfield(AttachmentUtil.changePicToAttachment(value,entityName));
        }else if(fieldTypeEnum == FieldTypeEnum.ATTACHMENT){
            if(HRStringUtils.isNotEmpty(value) && !"0".equals(value)) {
                List<Map<String, Object>> attachmentDatas = AttachmentServiceHelper.getAttachments(entityName, value, (String) item.get("fieldname"));
                setAttachmentfield(attachmentDatas);
            }
        }
    }

    /**
     * A null or empty list leaves the panel untouched. Each entry lacking previewurl reuses its
     * url and gets visible set to "1111". The list is changed in place and sent to the client as
     * the "v" property of the attachmentpanelap control.
     */
    private void setAttachmentfield(List<Map<String, Object> > attachmentDataPanels) {
        if (CollectionUtils.isEmpty(attachmentDataPanels)) {
            return;
        }
        for(Map<String, Object > map :  attachmentDataPanels){
            if(!map.containsKey("previewurl"))
                map.put("previewurl",map.get("url"));
            map.put("visible","1111");

        }
        AttachmentPanel attachmentEdit = (AttachmentPanel)this.getView().getControl("attachmentpanelap");
        IClientViewProxy proxy = attachmentEdit.getView().getService(IClientViewProxy.class);
        proxy.setFieldProperty(attachmentEdit.getKey(), "v", attachmentDataPanels);
    }
}
