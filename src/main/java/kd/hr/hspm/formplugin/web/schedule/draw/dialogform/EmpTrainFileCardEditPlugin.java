/*
 * Backs a dialog form for recording an hrpi_emptrainfile record with an attachment panel. Uploads
 * append files to a JSON list cached under the event's callback key, and removals record the uid
 * in a cached set and store the remaining list under attachmentpanelap_std; both raise
 * isAttachChanged. Opening in edit or view status loads the record and its attachments. A btnsave
 * click checks that the start date is not after the end date, then adds or updates the record
 * according to the cus_status custom parameter. The same date rule is checked as either date field
 * changes.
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
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.formplugin.web.schedule.absbase.AbstractFormDrawEdit;

/**
 * @discription 人才培训经历登记
 */
public class EmpTrainFileCardEditPlugin extends AbstractFormDrawEdit {

    /**
     * 附件删除
     * @param evt
     */
    public void remove(UploadEvent evt) {
        // Only the first entry in the event is treated as the removed file, and it is matched
        // later by its uid.
        Object[] attachs = evt.getUrls();
        Map<String,Object> attachment = (Map<String,Object>)attachs[0];
        Object removeUid = attachment.get("uid");

        // The removeUid cache entry grows across calls as a JSON set of every removed uid,
        // starting empty when nothing is cached.
        String removeUidString = this.getPageCache().get("removeUid");
        Set<String> removeUidSet = new HashSet<>(attachs.length);
        if(!HRStringUtils.isEmpty(removeUidString)){
            removeUidSet = SerializationUtils.fromJsonString(removeUidString,Set.class);
        }
        removeUidSet.add(removeUid.toString());

        String attachJsonString = this.getPageCache().get(evt.getCallbackKey());
        this.getPageCache().put("removeUid",SerializationUtils.toJsonString(removeUidSet));
        // The list to filter comes from the callback key's cache entry, which is the one upload
        // appends to.
        List<Map<String, Object>> attachments = SerializationUtils.fromJsonString(attachJsonString, List.class);
        // 先排除 pageCache中被删除的文件
        List<Map<String, Object>> saveAttachments = attachments.stream().filter(attach -> !attach.get("uid").equals(removeUid)).collect(Collectors.toList());
        // The remaining list goes under attachmentpanelap_std, the same key passed to
        // successAfterSave when saving.
        this.getPageCache().put("attachmentpanelap_std",SerializationUtils.toJsonString(saveAttachments));
        this.getPageCache().put("isAttachChanged","1");
    }

    /**
     * 附件上传
     * @param evt
     */
    public void upload(UploadEvent evt){
        // Each file in the event is appended to the cached list, or to a new list when the entry
        // is empty, so uploads accumulate: two cached files plus one new file gives three.
        Object[] attachs = evt.getUrls();
        List<Map<String,Object>> attachments = new ArrayList<>(attachs.length);
        String callbackKey = evt.getCallbackKey();
        String attachJsonString = this.getPageCache().get(callbackKey);
        if(!HRStringUtils.isEmpty(attachJsonString)){
            attachments = SerializationUtils.fromJsonString(attachJsonString,List.class);
        }
        // The lambda below needs an effectively final reference, so the reassigned list is copied
        // here.
        List<Map<String, Object>> finalAttachments = attachments;
        Arrays.stream(attachs).map(attObj -> (Map<String,Object>)attObj)
                .forEach(attachment -> finalAttachments.add(attachment));
        this.getPageCache().put(callbackKey,SerializationUtils.toJsonString(finalAttachments));
        this.getPageCache().put("isAttachChanged","1");

    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners("btnsave"); // 保存按钮的标识
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Only edit and view load stored values, so other statuses open blank. The model is marked
        // unchanged either way, so loaded values do not count as edits.
        if(OperationStatus.EDIT.equals(formShowParameter.getStatus())
                || OperationStatus.VIEW.equals(formShowParameter.getStatus()))
        {
            setValueFromDb(formShowParameter, "hrpi_emptrainfile",null);
            setAttachment("hrpi_emptrainfile", "attachmentpanelap_std");
        }

        getModel().setDataChanged(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // cus_status is read on every click, but it is used only when the clicked control is
        // btnsave.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String status = (String)formShowParameter.getCustomParam("cus_status");

        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if(HRStringUtils.equals("btnsave", key)) {

            // A date error ends the click before anything is saved, and validateDate shows the tip
            // only when checkTipTime allows it.
            if(!validateDate()){
                return;
            }

            // cus_addnew inserts the record with its attachments, cus_edit updates the record
            // named by pkid, and any other value saves nothing.
            if ("cus_addnew".equals(status)) {
                DynamicObject dataEntity = this.getModel().getDataEntity();
                Map<String, Object> result = this.addAttachData("hrpi_emptrainfile", getView(), dataEntity, true);

                // 保存成功，且附件成功，则执行下列逻辑
                if ((boolean) result.get("success")) {
                    // 新增成功后处理
                    Long newInsertSkillId = (Long) ((List) ((HashMap) ((List) result.get("data")).get(0)).get("ids")).get(0);
                    // The new id is read from result.data[0].ids[0]; for example, data
                    // [{ids:[1001]}] gives 1001, which successAfterSave receives with the result.
                    successAfterSave(newInsertSkillId, result, "attachmentpanelap_std", "hrpi_emptrainfile");
                }
            }else if ("cus_edit".equals(status)) {
                Map<String, Object> result = this.updateAttachData("hrpi_emptrainfile", getView(), true, null);
                if ((boolean) result.get("success")) {
                    // 修改成功后处理
                    Object pkId = getView().getFormShowParameter().getCustomParam("pkid");
                    successAfterSave(pkId, result, "attachmentpanelap_std", "hrpi_emptrainfile");
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        String fieldKey = propertyChangedArgs.getProperty().getName();
        // Only the first change is read, and a date cleared to null skips the check.
        Object newValue = propertyChangedArgs.getChangeSet()[0].getNewValue();
        if (newValue == null) {
            return;
        }
        switch(fieldKey){
            case "startdate" :  // 开始时间
                validOnStartDateChanged((Date) newValue);
                break;
            case "enddate" :
                validOnEndDateChanged((Date) newValue);
                break;
            default:
                break;
        }
    }

    /**
     * 当开始时间改变时，校验开始是否早于结束时间
     * @param startDate
     * @return
     */
    private boolean validOnStartDateChanged(Date startDate){
        // Each date handler fetches the other date and always asks for the tip. For example, a
        // start on the 10th against an end on the 5th fails and shows the notification.
        Date endDate = getDateIfExist("enddate");
        return validDateAllowEqual(startDate,endDate,true,
                ResManager.loadKDString("开始日期应早于结束日期。","EmpTrainFileCardEditPlugin_2",
                    "hr-hspm-formplugin"));
    }

    /**
     * 当结束时间改变时，校验开始是否早于结束时间
     * @param endDate
     * @return
     */
    private boolean validOnEndDateChanged(Date endDate){
        Date startDate = getDateIfExist("startdate");
        return validDateAllowEqual(startDate,endDate,true,
                ResManager.loadKDString("开始日期应早于结束日期。","EmpTrainFileCardEditPlugin_2",
                        "hr-hspm-formplugin"));
    }

    /**
     * 保存时校验时间
     * @return
     */
    protected boolean validateDate(){
        Date startDate = getDateIfExist("startdate");
        Date endDate = getDateIfExist("enddate");

        // Unlike the live checks, saving shows the tip only when checkTipTime returns true.
        boolean isTip = checkTipTime();
        // 开始时间不能晚于结束时间
        return validDateAllowEqual(startDate, endDate, isTip,
                ResManager.loadKDString("开始日期应早于结束日期。","EmpTrainFileCardEditPlugin_2",
                        "hr-hspm-formplugin"));
    }

    /**
     * 校验开始时间和结束时间
     * @param before 开始时间
     * @param after 结束时间
     * @param isTip 是否提示
     * @param tipString 提示信息
     * @return
     */
    private boolean validDateAllowEqual(Date before, Date after, boolean isTip, String tipString){
        // 日期为空不校验
        if(before == null || after == null){
            return true;
        }

        // Equal dates pass, so a one-day course is valid. Only a start strictly after the end
        // fails, and a missing date on either side passes.
        if((before.before(after) || before.equals(after))){
            return true;
        }else{
            if(isTip){
                // cacheTipTime is called each time the tip is shown, alongside the checkTipTime
                // call used in validateDate.
                cacheTipTime();
                getView().showTipNotification(tipString);
            }
            return false;
        }
    }

}
