/*
 * Drives the mobile view, add and edit form for one previous work experience record of entity
 * "hrpi_preworkexp", built on the base class's load, attachment and save helpers. beforeBindData
 * reads the custom parameter "cus_status" to pick the form status, then loads the record and its
 * attachments unless the form is new. The edit button switches to edit mode and refreshes. The
 * save button checks the dates, adds or updates depending on the "pkid" parameter, runs the
 * post-save handling and closes the form back to its parent. Upload, remove and field-change
 * events go to the base class's default handlers.
 */
package kd.hr.hspm.formplugin.web.mobile.schedule.draw.formview;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.hr.hspm.formplugin.web.mobile.absbase.AbstractMobileFormDrawEdit;

/**
 * 编辑页以及保存逻辑
 */
public class PreWoekExpMobEditPlugin extends AbstractMobileFormDrawEdit {

    /**
     * 动态往界面填值
     **/
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // The caller supplies the status; a missing or unrecognised value falls through to view
        // mode.
        String status = (String) this.getView().getFormShowParameter().getCustomParam("cus_status");
        if ("cus_edit".equals(status)) {
            this.getView().setStatus(OperationStatus.EDIT);

        } else if ("cus_addnew".equals(status)) {
            // 新增时不从数据库取值
            this.getView().setStatus(OperationStatus.ADDNEW);
            // Returning here skips the database load, so a new form starts empty and the
            // data-changed flag is not reset in this method.
            return;
        } else {
            this.getView().setStatus(OperationStatus.VIEW);
        }

        // 查询列表内容，放到界面上显示
        String entityName = "hrpi_preworkexp";
        setValueFromDb(this.getView().getFormShowParameter(), entityName, null);
        setAttachment("hrpi_preworkexp", this.getAttachmentKey());
        // Reset after the programmatic fill so that loaded values are not counted as user edits.
        this.getModel().setDataChanged(false);

    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if ("btn_edit".equals(source.getKey())) {
            this.getView().setStatus(OperationStatus.EDIT);
            // The edit status is stored in the show parameter so that, when data is bound again
            // after the refresh, beforeBindData takes the edit branch.
            this.getView().getFormShowParameter().setCustomParam("cus_status", "cus_edit");
            // 进入编辑状态
            this.getView().invokeOperation("refresh");

        } else if ("btn_save".equals(source.getKey())) {
            if(!validateStartEndDate()) {
                return;
            }
            String customParam = (String) this.getView().getFormShowParameter().getCustomParam("pkid");
            // A missing pkid is read as "0", which means a new record; a non-numeric value makes
            // parseLong throw.
            Long pkid = Long.parseLong(customParam == null ? "0" : customParam);
            Map<String, Object> resultMap = null;
            if (pkid == null || pkid == 0) {
                // 新增保存
                resultMap = this.addAttachData("0", "hrpi_preworkexp", this.getView(),
                    this.getModel().getDataEntity(),false);
            } else {
                // 编辑保存
                resultMap = this.updateAttachData("hrpi_preworkexp", this.getView(),false,null);
            }
            // Gets the pkid as read before saving, so it is 0 for a newly added record.
            successAfterSave(pkid, resultMap,getAttachmentKey(),"hrpi_preworkexp");
            closeView(this.getView(), resultMap, this.getView().getParentView());
        }
    }

    public void remove(UploadEvent evt) {
        defaultRemoveAttachment(evt);
    }

    public void upload(UploadEvent evt) {
        defaultUploadAttachment(evt);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        dateChanged(propertyChangedArgs);
    }
}
