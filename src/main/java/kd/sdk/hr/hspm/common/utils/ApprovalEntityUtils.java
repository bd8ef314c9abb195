package kd.sdk.hr.hspm.common.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 信息审批单分录与档案数据
 */
public class ApprovalEntityUtils {

    /**
     * 审批单分录被去掉前，删除其中新增数据的草稿（datastatus 为 -3 的数据）
     *
     * @param certIds  数据下证书的 id
     * @param bill     信息审批单
     * @param pkid     数据 id，0 为新增
     * @param allEntry 为 true 时不论数据 id，单据中全部新增数据的草稿都删除
     */
    public static void dealDataAfterDeleteEntry(List<Long> certIds, DynamicObject bill, Long pkid, boolean allEntry) {
        for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
            Object dataId = entry.get("dataid");
            if (!entry.getBoolean("isnew") || entry.getString("entityname") == null
                    || !(allEntry || dataId.equals(pkid) || certIds.contains(dataId))) {
                continue;
            }
            new HRBaseServiceHelper(entry.getString("entityname")).deleteByFilter(new QFilter[]{
                    new QFilter("boid", "=", dataId), new QFilter("datastatus", "=", "-3")});
        }
    }
}
