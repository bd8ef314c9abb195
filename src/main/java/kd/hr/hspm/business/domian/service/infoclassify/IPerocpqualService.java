/*
 * Contract for saving a record's attachments. getInstance returns a fresh
 * InfoClassifyAttachmentService every time.
 */
package kd.hr.hspm.business.domian.service.infoclassify;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 执业资质服务
 */
public interface IPerocpqualService {

    static IPerocpqualService getInstance() {
        return new InfoClassifyAttachmentService();
    }

    /**
     * 保存记录的附件：绑定新上传的附件，删除已移除的附件
     */
    void saveAttachment(String sourceKey, Long pkId, List<Map<String, Object>> attachments, Set<String> removeUidSet);
}
