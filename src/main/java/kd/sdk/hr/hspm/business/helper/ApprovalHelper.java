package kd.sdk.hr.hspm.business.helper;

import kd.bos.form.IPageCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import java.util.Map;
import java.util.List;
import java.util.HashMap;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;

/**
 * 档案信息审批
 */
public class ApprovalHelper {

    /**
     * 流程中的审批单状态：已提交、审批中、审批不通过（待重新提交）
     */
    private static final String[] IN_PROCESS_STATUS = {"B", "D", "G"};

    /**
     * 人员流程中的信息审批单，没有时为 null
     *
     * @param personId 人员 id
     */
    public static DynamicObject getInProcessWorkFlowBill(Long personId) {
        return new HRBaseServiceHelper("hspm_infoapproval").queryOne("id,billstatus,entryentity",
                new QFilter[]{new QFilter("person", "=", personId), new QFilter("billstatus", "in", IN_PROCESS_STATUS)});
    }

    /**
     * 把档案主页缓存中基本信息组（0000）的待审核变更写入人员的信息审批缓存
     *
     * @param view 档案中的页面，页面参数 person 为人员 id
     */
    public static void updateSyncCacheToDataBase(IFormView view) {
        Long personId = HRJSONUtils.getLongValOfCustomParam(view.getFormShowParameter().getCustomParam("person"));
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hspm_infoapprovalcache");
        DynamicObject cache = helper.queryOne("id,personid,entrycache", new QFilter[]{new QFilter("personid", "=", personId)});
        if (cache == null) {
            cache = helper.generateEmptyDynamicObject();
            cache.set("personid", personId);
        }
        cache.set("entrycache", PageCacheUtils.getHomePageCache(view).get("0000-entrycache"));
        helper.updateOne(cache);
    }

    /**
     * 去掉页面缓存中已不是当前版本的数据的待审核变更（如已被他人修改、删除的数据）
     *
     * @param view 档案主页
     */
    public static void removeOldVersonData(IFormView view) {
        IPageCache pageCache = view.getPageCache();
        for (Map.Entry<String, String> cache : new HashMap<>(pageCache.getAll()).entrySet()) {
            if (!cache.getKey().endsWith("-entrycache") || cache.getValue() == null) {
                continue;
            }
            List<Map<String, Object>> entries = SerializationUtils.fromJsonString(cache.getValue(), List.class);
            boolean removed = entries.removeIf(entry -> !Boolean.TRUE.equals(entry.get("isnew"))
                    && entry.get("entityName") != null && entry.get("dataid") != null
                    && new HRBaseServiceHelper((String) entry.get("entityName")).queryOne("id",
                    new QFilter[]{new QFilter("boid", "=", entry.get("dataid")), new QFilter("iscurrentversion", "=", "1")}) == null);
            if (removed) {
                pageCache.put(cache.getKey(), SerializationUtils.toJsonString(entries));
            }
        }
    }
}
