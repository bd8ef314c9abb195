/*
 * Moves pending changes between an information approval bill and the file home page cache.
 * initCacheFromEntry reads bill entries back into per-group cache keys ending in "-entrycache",
 * and dealDataAfterDeleteEntry removes draft rows that new entries had created.
 */
package kd.sdk.hr.hspm.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.business.helper.ApprovalHelper;

/**
 * 信息审批单与档案页面缓存之间的转换
 */
public class ApprovalEntityUtils {

    /**
     * 信息审批单不通过（待重新提交）时，把其分录（每项变更一行）中本页信息组（表头为 0000）的变更放回档案主页缓存（信息组加 "-entrycache"），
     * 供修改后重新提交；缓存中已有的不覆盖
     *
     * @param view            档案主页，页面缓存 personId 为人员 id
     * @param infoGroupConfig 信息组配置，mainentry 为信息组
     */
    public static void initCacheFromEntry(IFormView view, Map<String, Object> infoGroupConfig) {
        String personId = view.getPageCache().get("personId");
        if (HRStringUtils.isEmpty(personId)) {
            return;
        }
        DynamicObject bill = ApprovalHelper.getInProcessWorkFlowBill(Long.valueOf(personId));
        // Only a bill whose billstatus is "G" is restored; any other status, or no bill, leaves
        // the cache untouched.
        if (bill == null || !"G".equals(bill.getString("billstatus"))) {
            return;
        }
        Set<String> groupNums = new HashSet<>();
        // The header group "0000" is always accepted, whatever mainentry lists.
        groupNums.add("0000");
        for (Map<String, Object> group : (List<Map<String, Object>>) infoGroupConfig.get("mainentry")) {
            groupNums.add(String.valueOf(group.get("groupname")));
        }
        IPageCache homeCache = PageCacheUtils.getHomePageCache(view);
        Map<String, List<Map<String, Object>>> changes = new HashMap<>();
        for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
            // Header entries are keyed by their group number "0000", all others by their group
            // name, so the keys match groupNums. Example: two entries of group A and one header
            // entry give A-entrycache with two maps and 0000-entrycache with one.
            String group = "0000".equals(entry.getString("firstgroupnum")) ? "0000" : entry.getString("firstgroup");
            // The cache is read before anything is put, so an existing key skips every entry of
            // that group and is never overwritten, while an absent key collects every matching
            // entry.
            if (groupNums.contains(group) && homeCache.get(group + "-entrycache") == null) {
                Map<String, Object> change = new HashMap<>();
                for (String field : ApprovalHelper.CHANGE_FIELDS) {
                    change.put(field, entry.get(field));
                }
                change.put("entityName", entry.get("entityname"));
                change.put("groupname", entry.get("firstgroup"));
                change.put("groupnumber", entry.get("firstgroupnum"));
                changes.computeIfAbsent(group, key -> new ArrayList<>()).add(change);
            }
        }
        // Each group is written once, as a JSON array of its collected changes.
        changes.forEach((group, list) -> homeCache.put(group + "-entrycache", SerializationUtils.toJsonString(list)));
    }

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
            // With allEntry true the id tests are short-circuited, so every new entry with an
            // entity name is handled.
            if (!entry.getBoolean("isnew") || entry.getString("entityname") == null
                    || !(allEntry || dataId.equals(pkid) || certIds.contains(dataId))) {
                continue;
            }
            // Deletes only rows of that entity whose boid is the entry's dataid and whose
            // datastatus is -3.
            new HRBaseServiceHelper(entry.getString("entityname")).deleteByFilter(new QFilter[]{
                    new QFilter("boid", "=", dataId), new QFilter("datastatus", "=", "-3")});
        }
    }
}
