/*
 * Manages approval of personnel-file information changes. Pending changes live in the file home
 * page's cache under keys ending "-entrycache", each holding a JSON list of change maps.
 * submitConfirm checks for changes and for a bill already in process and asks for confirmation.
 * submit writes the changes as entries of the person's hspm_infoapproval bill, marks it submitted
 * (B) and clears both caches. Other methods show or hide the submit button, warn about rejected
 * (G) bills, open record lists, withdraw bills and drop changes whose data is no longer the
 * current version.
 */
package kd.sdk.hr.hspm.business.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.business.service.PageRegConfigService;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;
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
        // Only bills in B, D or G are found, so a person whose bills all have other statuses gets
        // null and a new bill is created on submit.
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
        // One cache row is kept per person: it is created when absent and overwritten otherwise.
        if (cache == null) {
            cache = helper.generateEmptyDynamicObject();
            cache.set("personid", personId);
        }
        // Only the header group's "0000-entrycache" value is copied; other groups' keys in the
        // home cache are not written here.
        cache.set("entrycache", PageCacheUtils.getHomePageCache(view).get("0000-entrycache"));
        helper.updateOne(cache);
    }

    /**
     * 档案主页缓存中的待审核变更的键：信息组（表头为 0000）加 "-entrycache"，值为变更列表的 JSON
     */
    private static List<String> entryCacheKeys(IFormView view) {
        // Empty values and "[]" are excluded, so a group whose changes were all removed does not
        // count as pending; e.g. "0000-entrycache" set to "[]" is ignored.
        return PageCacheUtils.getHomePageCache(view).getAll().entrySet().stream()
                .filter(entry -> entry.getKey().endsWith("-entrycache") && HRStringUtils.isNotEmpty(entry.getValue()) && !"[]".equals(entry.getValue()))
                .map(Map.Entry::getKey).collect(Collectors.toList());
    }

    private static Long getPersonId(IFormView view) {
        return HRJSONUtils.getLongValOfCustomParam(view.getFormShowParameter().getCustomParam("person"));
    }

    /**
     * 是否有未提交审核的变更
     */
    public static boolean existAuditInfo(IFormView view) {
        return !entryCacheKeys(view).isEmpty();
    }

    /**
     * 清除未提交审核的变更：档案主页缓存中的与人员保存的信息审批缓存
     */
    public static void delCacheData(IFormView view) {
        // Clears both the home page cache keys and the stored cache row, so no pending copy
        // remains in either place.
        PageCacheUtils.getHomePageCache(view).batchRemove(entryCacheKeys(view));
        new HRBaseServiceHelper("hspm_infoapprovalcache").deleteByFilter(new QFilter[]{new QFilter("personid", "=", getPersonId(view))});
    }

    /**
     * 提交按钮（submit）只在有未提交的变更、且没有审批中的单据（不通过待重新提交的除外）时显示
     */
    public static void handleSubmitButtonVisible(IFormView view) {
        DynamicObject bill = getInProcessWorkFlowBill(getPersonId(view));
        // A rejected (G) bill can be resubmitted, so it does not hide the button; e.g. pending
        // changes with a bill in D hide the button, while pending changes with a bill in G show
        // it.
        view.setVisible(existAuditInfo(view) && (bill == null || "G".equals(bill.getString("billstatus"))), "submit");
    }

    /**
     * 页面的进度控件（progressbarap）每次刷新时通知插件，以刷新提交按钮等审批状态
     */
    public static void setSubmitButtonVisibleListener(IFormView view, ProgresssListener listener) {
        ProgressBar progressBar = view.getControl("progressbarap");
        // If the page has no such control, no listener is added and nothing is started.
        if (progressBar != null) {
            progressBar.addProgressListener(listener);
            progressBar.start();
        }
    }

    /**
     * 首页第一次打开时，若信息审批单不通过（待重新提交）则提示一次；卡片页不提示
     *
     * @param isCard 是否卡片页
     * @param view   页面
     */
    public static void showConfirmWhenFirstOpen(boolean isCard, IFormView view) {
        IPageCache pageCache = PageCacheUtils.getHomePageCache(view);
        // The firstopenconfirm flag in the home cache limits the prompt to one showing per home
        // page; card pages neither show the prompt nor set the flag.
        if (isCard || "true".equals(pageCache.get("firstopenconfirm"))) {
            return;
        }
        // The flag is set before the bill lookup, so the lookup is not repeated even when no bill
        // exists.
        pageCache.put("firstopenconfirm", "true");
        DynamicObject bill = getInProcessWorkFlowBill(getPersonId(view));
        if (bill != null && "G".equals(bill.getString("billstatus"))) {
            view.showConfirm(ResManager.loadKDString("您提交的档案信息审批不通过，请修改后重新提交。", "ApprovalHelper_0", "hr-hspm-business"),
                    MessageBoxOptions.None);
        }
    }

    /**
     * 提交前确认：没有变更时提示；有审批中的单据时不能再提交；否则确认后回调 ApprovalSubmitCallBack
     */
    public static void submitConfirm(IFormView view, AbstractFormPlugin plugin) {
        if (!existAuditInfo(view)) {
            view.showTipNotification(ResManager.loadKDString("没有需要提交审核的更改。", "ApprovalHelper_1", "hr-hspm-business"));
            return;
        }
        DynamicObject bill = getInProcessWorkFlowBill(getPersonId(view));
        // Bills in B or D block a new submission; G falls through so the rejected bill can be
        // submitted again.
        if (bill != null && !"G".equals(bill.getString("billstatus"))) {
            view.showConfirm(ResManager.loadKDString("该审批单据已在审批流程中，无法新增审批单。", "AbstractMobCardEdit_6", "hr-hspm-formplugin"),
                    MessageBoxOptions.None);
            return;
        }
        view.showConfirm(ResManager.loadKDString("确认将更改提交审核？", "ApprovalHelper_2", "hr-hspm-business"), MessageBoxOptions.YesNo,
                new ConfirmCallBackListener("ApprovalSubmitCallBack", plugin));
    }

    /**
     * 变更（档案主页缓存中的一项）与信息审批单分录同名的字段
     */
    public static final String[] CHANGE_FIELDS = {"dataid", "fieldname", "fieldtype", "displayname", "oldvalue", "newvalue", "isnew"};

    /**
     * 提交审核：未提交的变更逐项写入人员的信息审批单的分录（字段类型为页签配置中的类型），记录提交人和提交时间（不通过的单据重新提交，否则新建，带单据编号和创建时间），单据为已提交（B），并清除变更缓存
     */
    public static void submit(IFormView view) {
        Long personId = getPersonId(view);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hspm_infoapproval");
        // Any bill found (B, D or G) is reloaded with all its fields and reused rather than
        // duplicated.
        DynamicObject bill = getInProcessWorkFlowBill(personId);
        if (bill != null) {
            bill = helper.loadSingle(bill.getPkValue());
        } else {
            // 新单据：按主键生成单据编号，记录创建时间
            bill = helper.generateEmptyDynamicObject();
            // The id is generated first so the bill number can be built from it, e.g. id 123 gives
            // "INFO-123".
            bill.set("id", ORM.create().genLongId("hspm_infoapproval"));
            bill.set("billno", "INFO-" + bill.getPkValue());
            bill.set("createtime", new Date());
        }
        bill.set("person", new HRBaseServiceHelper("hrpi_person").loadSingle(personId));
        bill.set("billstatus", "B");
        bill.set("modifier", new HRBaseServiceHelper("bos_user").loadSingle(RequestContext.get().getCurrUserId()));
        bill.set("modifytime", new Date());
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        // Old entries are removed, so a resubmitted bill holds only the current changes.
        entries.clear();
        IPageCache homeCache = PageCacheUtils.getHomePageCache(view);
        for (String key : entryCacheKeys(view)) {
            // 每项变更一行分录；变更未带信息组时取缓存键（信息组名，表头为 0000，表头不是信息组）
            String group = key.substring(0, key.length() - "-entrycache".length());
            List<Map<String, Object>> changes = SerializationUtils.fromJsonString(homeCache.get(key), List.class);
            for (Map<String, Object> change : changes) {
                DynamicObject entry = entries.addNew();
                for (String field : CHANGE_FIELDS) {
                    // Keys missing from the change map are set to null.
                    entry.set(field, change.get(field));
                }
                // 移动端记下的字段属性类名（如 DateProp）存为页签配置中的类型（如 date），审批页面按类型区分文本与照片、附件
                entry.set("fieldtype", FieldTypeEnum.getTypeOf((String) change.get("fieldtype")));
                entry.set("entityname", change.get("entityName"));
                // getOrDefault uses the fallback only when the key is absent: a change without
                // groupname under "edu-entrycache" gets "edu", and one under the header key gets
                // null.
                entry.set("firstgroup", change.getOrDefault("groupname", "0000".equals(group) ? null : group));
                entry.set("firstgroupnum", change.getOrDefault("groupnumber", group));
                // Every new entry starts with status false, the flag that isNotPasss reads as
                // rejected.
                entry.set("status", false);
            }
        }
        // The bill is saved before the caches are cleared, so if the save throws, the changes stay
        // pending.
        helper.updateOne(bill);
        delCacheData(view);
        view.showSuccessNotification(ResManager.loadKDString("提交成功。", "ApprovalHelper_3", "hr-hspm-business"));
    }

    /**
     * 查看人员的档案审批记录：信息审批单的移动列表
     */
    public static void viewAuditRecord(IFormView view) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_moblist");
        showParameter.setBillFormId("hspm_infoapproval");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setStatus(OperationStatus.VIEW);
        // The list shows only this person's bills.
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("person", "=", getPersonId(view)));
        view.showForm(showParameter);
    }

    /**
     * 查看人员的档案修改记录（移动端变动记录页面）
     */
    public static void viewChangeRecord(IFormView view) {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId("hspm_changerecordmob");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        // Custom parameters are copied from the current view through PageRegConfigService.
        PageRegConfigService.getInstance().setCommonCustomParam(showParameter, view);
        view.showForm(showParameter);
    }

    /**
     * 信息组是否审批不通过：不通过（G）的信息审批单中该信息组（targetkey 或组名）的分录标记为不通过
     */
    public static boolean isNotPasss(IFormView view, String targetKey, String groupName) {
        DynamicObject bill = getInProcessWorkFlowBill(getPersonId(view));
        // Only a rejected (G) bill can mark a group as not passed.
        if (bill == null || !"G".equals(bill.getString("billstatus"))) {
            return false;
        }
        // firstgroupnum is compared with either targetKey or groupName, and equals is called on
        // both, so both must be non-null.
        return bill.getDynamicObjectCollection("entryentity").stream().anyMatch(entry -> entry.getBoolean("status")
                && (targetKey.equals(entry.getString("firstgroupnum")) || groupName.equals(entry.getString("firstgroupnum"))));
    }

    /**
     * 单据能否撤销：审批中（D）且未被驳回过
     *
     * @param bill 审批单，含 billstatus、rejectrecord
     */
    public static boolean isCanWithDraw(DynamicObject bill) {
        // A bill that carries a reject record cannot be withdrawn even while in D.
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
        // Zero deleted rows means the bill was already gone; this is reported as a failure and the
        // cache is left alone.
        if (helper.deleteByFilter(new QFilter[]{new QFilter("id", "=", bill.getPkValue())}) == 0) {
            return Tuple.create(Boolean.FALSE, ResManager.loadKDString("撤销失败：单据已经被删除。", "ApprovalHelper_4", "hr-hspm-business"));
        }
        DynamicObject person = bill.getDynamicObject("person");
        // The person's cache row is deleted only when the bill has a person.
        if (person != null) {
            new HRBaseServiceHelper("hspm_infoapprovalcache").deleteByFilter(new QFilter[]{new QFilter("personid", "=", person.getPkValue())});
        }
        return Tuple.create(Boolean.TRUE, ResManager.loadKDString("撤销成功。", "ApprovalHelper_5", "hr-hspm-business"));
    }

    /**
     * 去掉页面缓存中已不是当前版本的数据的待审核变更（如已被他人修改、删除的数据）
     *
     * @param view 档案主页
     */
    public static void removeOldVersonData(IFormView view) {
        // Reads the view's own page cache, not the home page cache that the other methods use.
        IPageCache pageCache = view.getPageCache();
        // The loop runs over a copy, so the put below does not change the map being iterated.
        for (Map.Entry<String, String> cache : new HashMap<>(pageCache.getAll()).entrySet()) {
            if (!cache.getKey().endsWith("-entrycache") || cache.getValue() == null) {
                continue;
            }
            List<Map<String, Object>> entries = SerializationUtils.fromJsonString(cache.getValue(), List.class);
            // An entry is dropped only when it is not new, has an entity name and dataid, and no
            // current-version row with boid equal to dataid exists; each such entry costs one
            // query.
            boolean removed = entries.removeIf(entry -> !Boolean.TRUE.equals(entry.get("isnew"))
                    && entry.get("entityName") != null && entry.get("dataid") != null
                    && new HRBaseServiceHelper((String) entry.get("entityName")).queryOne("id",
                    new QFilter[]{new QFilter("boid", "=", entry.get("dataid")), new QFilter("iscurrentversion", "=", "1")}) == null);
            // The cache is rewritten only when something was removed; a list left empty becomes
            // "[]", which entryCacheKeys ignores.
            if (removed) {
                pageCache.put(cache.getKey(), SerializationUtils.toJsonString(entries));
            }
        }
    }
}
