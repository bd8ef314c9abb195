/*
 * Support routines for the person-revise pages. A lock taken with doMutex must later be released
 * with releaseMutex for the same entity code and person. A marker in the parent page cache records
 * that a new business object is being added, and it must be removed when that work ends. A
 * revise-log detail record is copied field by field from a loaded log, and field values are turned
 * into display strings.
 */
package kd.hr.hspm.business.revise.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.MutexHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 人员信息修订帮助类：人员修订锁、新增业务对象标识、修订日志详情与字段显示值
 */
public class PersonReviseHelper {

    /**
     * 修订锁的操作标识：同一人员的同一修订实体同时只能一个用户修订
     */
    private static final String MUTEX_OPERATION = "personrevise";

    /**
     * 父页面缓存中记录来源操作的键
     */
    private static final String FROM_OPERATION = "fromOperation";

    /**
     * 修订日志详情页面
     */
    private static final String LOG_DETAIL_ENTITY = "hspm_reviselogdetail";

    /**
     * 锁定人员的修订实体
     *
     * @param args             操作前事件参数
     * @param personId         人员 id
     * @param reviseEntityName 修订实体编码
     * @return 锁定失败的原因，锁定成功时为 null
     */
    public static String doMutex(BeforeDoOperationEventArgs args, Long personId, String reviseEntityName) {
        StringBuilder errMsg = new StringBuilder();
        // The lock is taken per revise entity and person under the fixed operation; when it is
        // refused, the platform writes its reason into errMsg.
        if (MutexHelper.require(reviseEntityName, personId, MUTEX_OPERATION, true, errMsg)) {
            return null;
        }
        return errMsg.toString();
    }

    /**
     * 释放人员的修订实体的锁
     *
     * @param reviseEntityName 修订实体编码
     * @param personId         人员 id
     */
    public static void releaseMutex(String reviseEntityName, Long personId) {
        // The entity code and person must match those passed to doMutex, or a different lock is
        // addressed; the person id is passed as its string form.
        MutexHelper.release(reviseEntityName, MUTEX_OPERATION, String.valueOf(personId));
    }

    /**
     * 在父页面记下正在新增业务对象
     */
    public static void putNewBoFlagCacheToParentView(IFormView view) {
        // Stored in the parent view's page cache, not this view's, so the parent page can read it;
        // this view must have a parent view.
        view.getParentView().getPageCache().put(FROM_OPERATION, "revisenewbo");
    }

    /**
     * 清除父页面的新增业务对象标识
     */
    public static void removeNewBoFlagCacheToParentView(IFormView view) {
        view.getParentView().getPageCache().remove(FROM_OPERATION);
    }

    /**
     * 修订日志详情页面的数据：取修订日志中与详情页面同名的字段
     *
     * @param logEntityName 修订日志实体编码
     * @param reviseLogId   修订日志 id
     */
    public static DynamicObject generateLogDetailDyn(String logEntityName, Long reviseLogId) {
        DynamicObject logDyn = new HRBaseServiceHelper(logEntityName).loadSingle(reviseLogId);
        DynamicObject detailDyn = new HRBaseServiceHelper(LOG_DETAIL_ENTITY).generateEmptyDynamicObject();
        // A missing log still yields an empty detail object rather than null, so callers can bind
        // it without a null check.
        if (logDyn == null) {
            return detailDyn;
        }
        // Only properties whose names exist in both entity types are copied, and the rest keep
        // their defaults; for example, if the detail has a and b and the log has b and c, only b
        // is copied.
        for (IDataEntityProperty property : detailDyn.getDataEntityType().getProperties()) {
            if (logDyn.getDataEntityType().getProperties().containsKey(property.getName())) {
                // Values are copied as they are, so same-named fields must hold compatible types.
                detailDyn.set(property.getName(), logDyn.get(property.getName()));
            }
        }
        return detailDyn;
    }

    /**
     * 字段的显示值：基础资料取名称，日期为年月日，布尔为是否，数值去掉末尾的零；没有值时为空串
     *
     * @param dyn  数据
     * @param prop 字段
     */
    public static String getDisplayValueByProp(DynamicObject dyn, IDataEntityProperty prop) {
        // A null record is treated like a missing value and yields the empty string.
        Object value = dyn == null ? null : dyn.get(prop.getName());
        if (value == null) {
            return "";
        }
        // This check goes by property type and runs before the value-type checks, so a basedata
        // value always shows the name of the referenced object.
        if (prop instanceof BasedataProp) {
            return ((DynamicObject) value).getString("name");
        }
        if (value instanceof Date) {
            // Only year, month and day are shown; any time part is dropped.
            return HRDateTimeUtils.format((Date) value, "yyyy-MM-dd");
        }
        // The yes/no text is localized through the two resource keys.
        if (prop instanceof BooleanProp) {
            return (Boolean) value ? ResManager.loadKDString("是", "PersonReviseHelper_0", "hr-hspm-business")
                    : ResManager.loadKDString("否", "PersonReviseHelper_1", "hr-hspm-business");
        }
        if (value instanceof BigDecimal) {
            // stripTrailingZeros alone can give exponent form, e.g. 100 becomes 1E+2;
            // toPlainString turns that back into 100, and 12.500 becomes 12.5.
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        // Any other type, such as text or integers, uses its toString form.
        return value.toString();
    }
}
