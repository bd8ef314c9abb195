/*
 * Drives a dialog form that adds or edits one hrpi_perocpqual record together with its attachment
 * panel. When the form opens in edit or view status, beforeBindData fills the model and the
 * attachments from the database. After that, upload and remove keep the attachment list as JSON in
 * the page cache, set isAttachChanged, and collect removed uids under removeUid. Editing the dates
 * shows a tip when the registration date is not earlier than the end date. Clicking btnsave
 * repeats that check, then inserts or updates through the base class depending on the cus_status
 * custom parameter.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.dialogform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.hr.hspm.formplugin.web.schedule.absbase.AbstractFormDrawEdit;

public class PerOcpQualCardEditPlugin extends AbstractFormDrawEdit {

    /**
     * Used only to log the save result on the add path in click.
     */
    private static final Log LOGGER = LogFactory.getLog(PerOcpQualCardEditPlugin.class);

    public PerOcpQualCardEditPlugin() {
        super();
    }

    /**
     * Handles removal of a single attachment, using only the first entry of the event's urls. Its
     * uid is added to the cached removeUid set, and the list cached under the callback key is
     * rewritten without that uid into attachmentpanelap_std.
     */
    public void remove(UploadEvent evt) {
        Object[] attachs = evt.getUrls();
        Map<String, Object> attachment = (Map<String, Object>) attachs[0];
        Object removeUid = attachment.get("uid");
        String removeUidString = getPageCache().get("removeUid");
        Set<String> removeUidSet = new HashSet<>(attachs.length);
        // With no cached set yet, the new empty set is kept; otherwise the earlier removals are
        // loaded, so uids build up across calls.
        if (HRStringUtils.isEmpty(removeUidString)) {

        } else {
            removeUidSet = SerializationUtils.fromJsonString(removeUidString, Set.class);
        }
        removeUidSet.add(removeUid.toString());

        String attachJsonString = this.getPageCache().get(evt.getCallbackKey());
        getPageCache().put("removeUid", SerializationUtils.toJsonString(removeUidSet));
        List<Map<String, Object>> attachments = SerializationUtils.fromJsonString(attachJsonString, List.class);
        // Keeps each entry whose uid does not equal the removed one, so every entry sharing that
        // uid is dropped.
        List<Map<String, Object>> saveAttachments = attachments.stream()
                .filter(attach -> !attach.get("uid").equals(removeUid))
                .collect(Collectors.toList());
        this.getPageCache().put("attachmentpanelap_std", SerializationUtils.toJsonString(saveAttachments));
        // Marks the attachment panel as differing from what was loaded.
        getPageCache().put("isAttachChanged", "1");
    }

    /**
     * Appends every uploaded entry from the event to the list cached under the callback key,
     * starting from an empty list on the first upload, and writes the combined list back. For
     * example, two cached entries plus one upload leaves three.
     */
    public void upload(UploadEvent evt) {
        Object[] attachs = evt.getUrls();
        List<Map<String, Object>> attachments = new ArrayList<>(attachs.length);
        String callbackKey = evt.getCallbackKey();
        String attachJsonString = this.getPageCache().get(callbackKey);
        if (HRStringUtils.isEmpty(attachJsonString))
            ;
        else {
            attachments = SerializationUtils.fromJsonString(attachJsonString, List.class);
        }
        List<Map<String, Object>> finalAttachments = attachments;
        Arrays.stream(attachs).map(attObj -> ((Map<String, Object>) attObj)).forEach(attachment -> {
            finalAttachments.add(attachment);
        });
        this.getPageCache().put(callbackKey, SerializationUtils.toJsonString(finalAttachments));
        getPageCache().put("isAttachChanged", "1");
    }

    /**
     * 注册监听
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // btnsave is the only control registered here, so only its clicks reach click below.
        addClickListeners("btnsave");
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Only existing records (edit or view) are read from the database; a new record starts
        // from an empty model.
        if (OperationStatus.EDIT.equals(formShowParameter.getStatus()) || OperationStatus.VIEW.equals(formShowParameter.getStatus())) {
            setValueFromDb(formShowParameter, "hrpi_perocpqual", null);
            setAttachment("hrpi_perocpqual", "attachmentpanelap_std");
        }
        // Applies the no-fixed-term rule to expirationdate on open with true as the last argument,
        // while propertyChanged passes false on later toggles.
        BusinessUtils.dateChangedAfterSelected(getView(), "isnofixedterm", "expirationdate", true);
        // Clears the dirty flag so the values written while loading do not count as user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String status = (String) formShowParameter.getCustomParam("cus_status");
        Control source = (Control) evt.getSource();
        if (HRStringUtils.equals("btnsave", source.getKey())) {
            // A bad date order stops the save before anything is written.
            if (!validateDate()) {
                return;
            }

            if ("cus_addnew".equals(status)) {
                DynamicObject dataEntity = this.getModel().getDataEntity();
                // On the add path the base class inserts the model's data entity with its
                // attachments. On success, the new id is read from the first element of the ids
                // list in the first data element.
                Map<String, Object> result = addAttachData("hrpi_perocpqual", getView(), dataEntity, true);
                LOGGER.info("PerOcpQualCardEditPluginResult=={}", result);
                if ((Boolean) result.get("success")) {
                    Long newInsertSkillId = ((List<HashMap<String, List<Long>>>) result.get("data")).get(0).get("ids").get(0);
                    successAfterSave(newInsertSkillId, result, "attachmentpanelap_std", "hrpi_perocpqual");
                }
            } else if ("cus_edit".equals(status)) {
                // The edit path updates the record and passes the pkid custom parameter on as its
                // id. Any other cus_status makes btnsave do nothing.
                Map<String, Object> result = updateAttachData("hrpi_perocpqual", getView(), true, null);
                if ((Boolean) result.get("success")) {
                    Object pkId = this.getView().getFormShowParameter().getCustomParam("pkid");
                    successAfterSave(pkId, result, "attachmentpanelap_std", "hrpi_perocpqual");
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        String fieldKey = propertyChangedArgs.getProperty().getName();
        Object newValue = propertyChangedArgs.getChangeSet()[0].getNewValue();
        // Clearing a field skips every check, so the dates are compared only when the changed
        // value is set.
        if (newValue == null) {
            return;
        }
        switch (fieldKey){
            case "registratedate":
                Date endDate = getDateIfExist("enddate");
                // Equal dates also warn, because only a strictly earlier registration date passes.
                // cacheTipTime runs just before the tip, and validateDate shows the same tip only
                // when checkTipTime returns true.
                if(endDate!=null&&!((Date)newValue).before(endDate)){
                    cacheTipTime();
                    getView().showTipNotification(ResManager.loadKDString("聘任或注册日期应早于聘任终止日期。", "PerOcpQualCardEditPlugin_2", "hr-hspm-formplugin", new Object[0]));
                }
                break;

            case "enddate":
                Date startDate = getDateIfExist("registratedate");
                if(startDate!=null&&!startDate.before((Date)newValue)){
                    cacheTipTime();
                    getView().showTipNotification(ResManager.loadKDString("聘任或注册日期应早于聘任终止日期。", "PerOcpQualCardEditPlugin_2", "hr-hspm-formplugin", new Object[0]));
                }
                break;

            case "isnofixedterm":
                // Reapplies the no-fixed-term rule to expirationdate each time the checkbox gets a
                // non-null value.
                BusinessUtils.dateChangedAfterSelected(getView(), "isnofixedterm", "expirationdate", false);
                break;

            default:break;
        }
    }

    /**
     * Returns false when both registratedate and enddate are set and the first is not strictly
     * before the second; if either date is missing, the check passes. The tip appears only when
     * checkTipTime returned true, but the save is blocked either way.
     */
    private boolean validateDate() {
        boolean isTip = checkTipTime();
        getDateIfExist("gettime");
        getDateIfExist("expirationdate");
        Date startDate = getDateIfExist("registratedate");
        Date endDate = getDateIfExist("enddate");

        if(startDate!=null&&endDate!=null&&!startDate.before(endDate)){
            if(isTip){
                getView().showTipNotification(ResManager.loadKDString("聘任或注册日期应早于聘任终止日期。", "PerOcpQualCardEditPlugin_2", "hr-hspm-formplugin", new Object[0]));
            }
            return false;
        }
        return true;

    }


}
