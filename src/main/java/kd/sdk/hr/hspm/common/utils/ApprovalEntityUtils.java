package kd.sdk.hr.hspm.common.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.business.helper.ApprovalHelper;

/**
 * 信息审批单与档案页面缓存之间的转换
 */
public class ApprovalEntityUtils {

    /**
     * 信息审批单不通过（待重新提交）时，把其分录中本页信息组（表头为 0000）的变更放回档案主页缓存（信息组加 "-entrycache"），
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
        if (bill == null || !"G".equals(bill.getString("billstatus"))) {
            return;
        }
        Set<String> groupNums = new HashSet<>();
        groupNums.add("0000");
        for (Map<String, Object> group : (List<Map<String, Object>>) infoGroupConfig.get("mainentry")) {
            groupNums.add(String.valueOf(group.get("groupname")));
        }
        IPageCache homeCache = PageCacheUtils.getHomePageCache(view);
        for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
            String cacheKey = entry.getString("firstgroupnum") + "-entrycache";
            if (groupNums.contains(entry.getString("firstgroupnum")) && homeCache.get(cacheKey) == null
                    && HRStringUtils.isNotEmpty(entry.getString("entrycache"))) {
                homeCache.put(cacheKey, entry.getString("entrycache"));
            }
        }
    }
}
