/*
 * One implementation shared by nine info-category service contracts. saveAttachment first deletes
 * each removed uid from the record. It then lists the uids still bound on the standard attachment
 * panel. Finally it uploads only the attachments whose uid is neither bound nor being removed.
 */
package kd.hr.hspm.business.domian.service.infoclassify;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * 信息分类记录的附件保存，附件绑定在数据所属实体(sourceKey)的记录上
 */
public class InfoClassifyAttachmentService implements IEmpproexpService, IEmptrainfileService, IPerpractqualService,
        IPerprotitleService, IPerrprecordService, IPreworkexpService, IRsmpatinvService,
        ILanguageskillsService, IPerocpqualService {

    /**
     * The panel key used by both the bound-attachment lookup and the upload.
     */
    private static final String ATTACHMENT_PANEL = "attachmentpanelap_std";

    @Override
    public void saveAttachment(String sourceKey, Long pkId, List<Map<String, Object>> attachments, Set<String> removeUidSet) {
        for (String removeUid : removeUidSet) {
            AttachmentServiceHelper.remove(sourceKey, pkId, removeUid);
        }
        // 已绑定的附件不再重复上传
        Set<String> boundUids = AttachmentServiceHelper.getAttachments(sourceKey, pkId, ATTACHMENT_PANEL).stream()
                .map(attachment -> String.valueOf(attachment.get("uid"))).collect(Collectors.toSet());
        // Uids are compared as strings through String.valueOf. For example, with incoming a, b and
        // c, bound {a} and removed {c}, only b is uploaded.
        List<Map<String, Object>> newAttachments = attachments.stream()
                .filter(attachment -> !boundUids.contains(String.valueOf(attachment.get("uid"))))
                .filter(attachment -> !removeUidSet.contains(String.valueOf(attachment.get("uid"))))
                .collect(Collectors.toList());
        // Skips the upload call when nothing is new.
        if (!newAttachments.isEmpty()) {
            AttachmentServiceHelper.upload(sourceKey, pkId, ATTACHMENT_PANEL, newAttachments);
        }
    }
}
