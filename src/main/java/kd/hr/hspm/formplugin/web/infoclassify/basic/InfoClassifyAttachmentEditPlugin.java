/*
 * Edits the attachments of one personal-information category. The attachment list is kept in the
 * page cache as JSON under "attachmentpanelap_std", removed uids under "removeUid", and a change
 * flag "isAttachChanged" set to "1". afterBindData seeds the cache from the panel, and upload and
 * remove then change it as the user works. beforeDoOperation closes the form without saving when
 * nothing has changed. After a save or an update, the cached list goes to
 * doOperationWithAttachment. The base version of that method throws, so the save and update paths
 * need a subclass that overrides it.
 */
package kd.hr.hspm.formplugin.web.infoclassify.basic;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.common.dto.InfoClassifyEntityKeyDTO;
import kd.sdk.hr.hspm.common.enums.InfoClassifyFormOperateEnum;

/**
 * 个人信息分类附件详情编辑插件
 */
@Deprecated
public class InfoClassifyAttachmentEditPlugin extends InfoClassifyEditPlugin {

    /**
     * 附件大小
     */
    private static final String SIZE = "size";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the panel's upload listener, so the panel calls upload and
        // remove below.
        AttachmentPanel attachmentpanel = (AttachmentPanel)this.getControl("attachmentpanelap_std");
        attachmentpanel.addUploadListener(this);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        // The cache is seeded before super.afterBindData runs, so the upload and remove handlers
        // start from the attachments already on the panel.
        this.setAttachment();
        super.afterBindData(eventObject);
    }

    /**
     * 为页面缓存设置附件
     */
    protected void setAttachment(){
        AttachmentPanel attachmentpanel = (AttachmentPanel)this.getControl("attachmentpanelap_std");
        List<Map<String, Object>> attachmentData = attachmentpanel.getAttachmentData();
        // An empty panel writes nothing, so any list already cached under this key is kept.
        if (!CollectionUtils.isEmpty(attachmentData)){
            this.getView().getPageCache().put("attachmentpanelap_std", SerializationUtils.toJsonString(attachmentData));
        }
    }



    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        boolean dataChanged = this.getModel().getDataChanged();
        String isAttachChanged = this.getPageCache().get("isAttachChanged");
        FormOperate formOperate = (FormOperate) args.getSource();
        InfoClassifyFormOperateEnum operateKeyEnum = InfoClassifyFormOperateEnum.getInfoClassifyListOperateEnumByOperateKey(formOperate.getOperateKey());
        // An operation key that maps to no InfoClassifyFormOperateEnum value leaves the operation
        // alone.
        if (HRObjectUtils.isEmpty(operateKeyEnum)) {
            return;
        }
        switch (operateKeyEnum){
            case FORM_BTN_SAVE:
                // On save, only model data counts: if no field changed, the operation is cancelled
                // and the form closed, even if attachments were changed.
                if (!dataChanged){
                    args.setCancel(Boolean.TRUE);
                    this.getView().close();
                }
                break;
            case FORM_BTN_UPDATE:
                // On update, the form closes without running only when no field changed and no
                // upload or removal set the flag to "1".
                if (!dataChanged && !HRStringUtils.equals(isAttachChanged, "1")){
                    args.setCancel(Boolean.TRUE);
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }


    public void upload(UploadEvent evt) {
        Object[] attachs = evt.getUrls();
        String attachJsonString = this.getPageCache().get("attachmentpanelap_std");
        // With no cached list yet, a new list is sized to the number of uploaded files; for
        // example, two cached attachments plus one upload leaves three in the cache.
        List<Map<String, Object>> attachments = !HRStringUtils.isEmpty(attachJsonString)? SerializationUtils.fromJsonString(attachJsonString, List.class) : new ArrayList<>(attachs.length);
        for (Object attach : attachs) {
            // Each URL the event carries is cast to a map describing one attachment and appended
            // in order.
            attachments.add((Map<String, Object>) attach);
        }
        this.getPageCache().put("attachmentpanelap_std", SerializationUtils.toJsonString(attachments));
        this.getPageCache().put("isAttachChanged", "1");
    }

    public void remove(UploadEvent evt) {
        Object[] attachs = evt.getUrls();
        // Only the first entry of the event's URLs is read, and its uid marks the attachment to
        // drop.
        Map<String, Object> attachment = (Map<String, Object>) attachs[0];
        Object removeUid = attachment.get("uid");
        String removeUidString = this.getPageCache().get("removeUid");
        Set<String> removeUidSet = new HashSet<>(attachs.length);
        if (!HRStringUtils.isEmpty(removeUidString)){
            removeUidSet = SerializationUtils.fromJsonString(removeUidString, Set.class);
        }
        // The uid is added as a string to the set restored from the cache, so uids removed before
        // stay recorded and a repeated uid is kept once.
        removeUidSet.add(removeUid.toString());
        this.getPageCache().put("removeUid", SerializationUtils.toJsonString(removeUidSet));
        String attachJsonString = this.getPageCache().get("attachmentpanelap_std");
        if (!HRStringUtils.isEmpty(attachJsonString)){
            List<Map<String, Object>> attachments = SerializationUtils.fromJsonString(attachJsonString, List.class);
            // The cached list is rewritten without any entry whose uid equals the removed uid;
            // without a cached list, only the uid set and the flag change.
            List<Map<String, Object>> saveAttachments = attachments.stream().filter(
                    attach -> !attach.get("uid").equals(removeUid)
            ).collect(Collectors.toList());
            this.getPageCache().put("attachmentpanelap_std", SerializationUtils.toJsonString(saveAttachments));
        }
        this.getPageCache().put("isAttachChanged", "1");

    }

    @Override
    protected void afterDoOperationForFormBtnSave(AfterDoOperationEventArgs args, InfoClassifyEntityKeyDTO infoClassifyEntityKeyDTO) {
        String attachJsonString = this.getPageCache().get("attachmentpanelap_std");
        List<Map<String, Object>> attachments = !HRStringUtils.isEmpty(attachJsonString)? SerializationUtils.fromJsonString(attachJsonString, List.class) : new ArrayList<>();
        // A save passes the cached attachments with an empty removal set, so no uid is handed on
        // for deletion.
        this.doOperationWithAttachment(attachments, new HashSet<>(), infoClassifyEntityKeyDTO);
        super.saveOrUpdateAfterDoOperation();
    }

    @Override
    protected void afterDoOperationForFormBtnUpdate(AfterDoOperationEventArgs args, InfoClassifyEntityKeyDTO infoClassifyEntityKeyDTO) {
        String attachJsonString = this.getPageCache().get("attachmentpanelap_std");
        List<Map<String, Object>> attachments = !HRStringUtils.isEmpty(attachJsonString)? SerializationUtils.fromJsonString(attachJsonString, List.class) : new ArrayList<>();
        // The entry keyed "TampAttCache" plus the page id holds a map; its "attachmentpanelap_std"
        // list, when present, takes the place of the list kept by upload and remove.
        String cacheJsonString = this.getPageCache().get("TampAttCache" + this.getView().getPageId());
        if (StringUtils.isNotBlank(cacheJsonString) && !StringUtils.isEmpty(cacheJsonString)) {
            Map<String, Object> attachmentInfo = SerializationUtils.fromJsonString(cacheJsonString, Map.class);
            List<Map<String, Object>> tempAtts = (List<Map<String, Object>>)attachmentInfo.get("attachmentpanelap_std");
            if (tempAtts != null) {
                attachments = tempAtts;
            }
        }
        String removeUidString = this.getPageCache().get("removeUid");
        Set<String> removeUidSet = !HRStringUtils.isEmpty(removeUidString)? SerializationUtils.fromJsonString(removeUidString, Set.class) : new HashSet<>();
        // Sizes are made Long before the attachments go to doOperationWithAttachment with the uids
        // collected by remove.
        this.converSizeTypeToLong(attachments);
        this.doOperationWithAttachment(attachments, removeUidSet, infoClassifyEntityKeyDTO);
        super.saveOrUpdateAfterDoOperation();
    }

    private void converSizeTypeToLong(List<Map<String, Object>> attachments){
        if (!attachments.isEmpty()){
                    attachments.forEach(attr -> {
                        if (!HRObjectUtils.isEmpty(attr.get(SIZE))){
                            // Each non-empty size is turned into text and parsed, so it must print
                            // as a plain integer; for example, "2048" becomes 2048L.
                            attr.put("size", Long.valueOf(attr.get(SIZE) + ""));
                        }
                    }
            );
        }
    }

    protected void doOperationWithAttachment(List<Map<String, Object>> attachments, Set<String> removeUidSet, InfoClassifyEntityKeyDTO infoClassifyEntityKeyDTO) {
        // The base version throws a KDBizException with a message that no implementing class is
        // defined for the operation.
        throw new KDBizException(ResManager.loadKDString("操作未定义实现类。", "InfoClassifyListPlugin_0", "hr-hspm-formplugin", new Object[0]));
    }


}
