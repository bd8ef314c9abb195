/*
 * Contract for education experiences: certificate types, copying an experience and its
 * certificates onto one form object, lookups by certificate type, counts per person, and
 * attachment removal by uid or for whole records.
 */
package kd.hr.hspm.business.domian.service.infoclassify;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 教育经历服务
 */
public interface IPereduexpinfoService {

    static IPereduexpinfoService getInstance() {
        // Returns a new PereduexpinfoService on each call. That service reads through the shared
        // PereduexpinfoRepository.
        return new PereduexpinfoService();
    }

    /**
     * 全部教育证件类型
     */
    DynamicObject[] queryAllCerttypeNoFilter();

    /**
     * 读取教育经历，连同其教育证件的字段（按证件类型展开为 字段_证件类型id）写入 dataEntity
     */
    void getPereduexpinfoAndSetValue(Long pkId, DynamicObject dataEntity);

    /**
     * 教育经历的教育证件，按证件类型 id
     */
    Map<Long, DynamicObject> queryMapPereduexpcert(Long pkId);

    /**
     * 人员已有的教育经历数
     */
    int queryExistsByPersonId(long personId);

    /**
     * 教育经历下某证件类型的教育证件，没有时为 null
     */
    DynamicObject getPereduexpcertIdByPereduexpIdAndCerttypeId(Long pereduexpinfoId, long certtypeId);

    /**
     * 删除教育证件上指定 uid 的附件
     */
    void removeAttachment(String formKey, Long pkId, Set<String> uids);

    /**
     * 删除教育证件的全部附件
     */
    void removeAttachment(String formKey, List<Long> pkIds);
}
