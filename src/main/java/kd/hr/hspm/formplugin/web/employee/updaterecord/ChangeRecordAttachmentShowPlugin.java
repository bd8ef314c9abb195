/*
 * Before binding, this reads the data custom parameter and converts its value and entityName with
 * AttachmentUtil.changePicToAttachment. It then sends the resulting attachment entries straight to
 * the client-side attachment panel.
 */
package kd.hr.hspm.formplugin.web.employee.updaterecord;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hspm.business.util.AttachmentUtil;

public class ChangeRecordAttachmentShowPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The data map is expected to hold value and entityName, the keys
        // ChangeRecordDetailPlugin.showAttachment puts into it.
        Map<String, Object> item = (Map<String, Object>)getView().getFormShowParameter().getCustomParam("data");
        String value = (String)item.get("value");
        String entityName = (String)item.get("entityName");
        setAttachmentfield(AttachmentUtil.changePicToAttachment(value, entityName));
    }

    private void setAttachmentfield(List<Map<String, Object>> attachmentDataPanels) {
        // A null or empty result leaves the panel untouched.
        if (!CollectionUtils.isEmpty(attachmentDataPanels)) {
            for (Map<String, Object> map : attachmentDataPanels) {
                // An existing previewurl is kept, and only missing ones fall back to the url
                // entry.
                if (!map.containsKey("previewurl")) {
                    map.put("previewurl", map.get("url"));
                }
            }
            AttachmentPanel attachmentEdit = (AttachmentPanel) this.getView().getControl("attachmentpanelap");
            IClientViewProxy proxy = attachmentEdit.getView().getService(IClientViewProxy.class);
            // The list is set as the panel's client property v through the view proxy, not through
            // the data model.
            proxy.setFieldProperty(attachmentEdit.getKey(), "v", attachmentDataPanels);
        }
    }

}
