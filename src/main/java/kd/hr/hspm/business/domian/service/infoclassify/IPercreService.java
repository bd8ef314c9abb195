/*
 * Contract for personal credentials: saving and removing attachments, reading the person's current
 * default properties, and checks on duplicate credential types and on counts.
 */
package kd.hr.hspm.business.domian.service.infoclassify;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 个人证件服务
 */
public interface IPercreService {

    static IPercreService getInstance() {
        // A new instance per call. Its saveAttachment comes from InfoClassifyAttachmentService.
        return new PercreService();
    }

    /**
     * 保存记录的附件：绑定新上传的附件，删除已移除的附件
     */
    void saveAttachment(String sourceKey, Long pkId, List<Map<String, Object>> attachments, Set<String> removeUidSet);

    /**
     * 删除记录上指定 uid 的附件
     */
    void removeAttachment(String sourceKey, Long pkId, Set<String> removeUidSet);

    /**
     * 人员当前的默认属性（姓名、性别、民族、国籍、出生日期），没有时返回 null
     */
    DynamicObject getPernontspropInfoByPersonId(long personId);

    /**
     * 人员是否已有该证件类型的其他证件（不含当前记录）
     */
    boolean isExistsByCredentialstype(long pkId, long personId, long credentialstypeId);

    /**
     * 人员除当前记录外的证件数
     */
    int queryOtherExistsByPersonIdAndPkId(long personId, Long pkId);
}
