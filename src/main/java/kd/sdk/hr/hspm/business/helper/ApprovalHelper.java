package kd.sdk.hr.hspm.business.helper;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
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
     * 单据能否撤销：审批中（D）且未被驳回过
     *
     * @param bill 审批单，含 billstatus、rejectrecord
     */
    public static boolean isCanWithDraw(DynamicObject bill) {
        return "D".equals(bill.getString("billstatus")) && !bill.getBoolean("rejectrecord");
    }

    /**
     * 撤销审批单：删除单据及人员的信息审批缓存
     *
     * @param bill 审批单
     * @return 是否成功与提示
     */
    public static Tuple<Boolean, String> widthDraw(DynamicObject bill) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hspm_infoapproval");
        if (helper.deleteByFilter(new QFilter[]{new QFilter("id", "=", bill.getPkValue())}) == 0) {
            return Tuple.create(Boolean.FALSE, ResManager.loadKDString("撤销失败：单据已经被删除。", "ApprovalHelper_0", "hr-hspm-business"));
        }
        DynamicObject person = bill.getDynamicObject("person");
        if (person != null) {
            new HRBaseServiceHelper("hspm_infoapprovalcache").deleteByFilter(new QFilter[]{new QFilter("personid", "=", person.getPkValue())});
        }
        return Tuple.create(Boolean.TRUE, ResManager.loadKDString("撤销成功。", "ApprovalHelper_1", "hr-hspm-business"));
    }
}
