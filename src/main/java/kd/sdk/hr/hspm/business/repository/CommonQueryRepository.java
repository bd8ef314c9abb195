package kd.sdk.hr.hspm.business.repository;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 通用的数据读取：按历史版本 id、业务对象 id、条件或 id 集合查询任意实体
 */
public class CommonQueryRepository {

    private static final CommonQueryRepository INSTANCE = new CommonQueryRepository();

    public static CommonQueryRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 历史版本 id 对应的数据（不论数据状态），没有时返回 null
     *
     * @param entityName 实体编码
     * @param hisId      历史版本 id
     */
    public DynamicObject queryDataByHisId(String entityName, Long hisId) {
        return new HRBaseServiceHelper(entityName).loadSingle(hisId);
    }

    /**
     * 业务对象的全部版本
     *
     * @param entityName 实体编码
     * @param fields     查询字段
     * @param boId       业务对象 id
     */
    public DynamicObject[] queryInfoByBoId(String entityName, Set<String> fields, long boId) {
        return queryColsInfoByFilter(entityName, fields, new QFilter("boid", "=", boId));
    }

    /**
     * 满足条件的数据
     *
     * @param entityName 实体编码
     * @param fields     查询字段
     * @param filter     条件
     */
    public DynamicObject[] queryColsInfoByFilter(String entityName, Set<String> fields, QFilter filter) {
        return new HRBaseServiceHelper(entityName).query(String.join(",", fields), new QFilter[]{filter});
    }

    /**
     * id 集合对应的数据
     *
     * @param entityName 实体编码
     * @param ids        id 集合
     */
    public DynamicObject[] loadInfoByIds(String entityName, Set<Long> ids) {
        return new HRBaseServiceHelper(entityName).loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
    }
}
