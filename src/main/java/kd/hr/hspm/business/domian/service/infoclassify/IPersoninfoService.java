/*
 * Contract for reading basic person info. getInstance returns a lambda that loads hspm_personinfo
 * by primary key with a new helper.
 */
package kd.hr.hspm.business.domian.service.infoclassify;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 基本信息服务
 */
public interface IPersoninfoService {

    static IPersoninfoService getInstance() {
        return pkId -> new HRBaseServiceHelper("hspm_personinfo").loadSingle(pkId);
    }

    /**
     * 按主键读取人员的基本信息
     */
    DynamicObject getPersoninfo(Long pkId);
}
