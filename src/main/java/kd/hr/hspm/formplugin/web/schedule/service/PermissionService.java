/*
 * Limits a base-data entity to records whose creating organization the current user may view,
 * using the organizations returned by the hrcs permission service, and can also keep only enabled
 * records. getBaseDataDys runs that filter and returns id and name rows.
 */
package kd.hr.hspm.formplugin.web.schedule.service;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

/**
 * 基础资料的使用权限：按创建组织控制
 */
public class PermissionService {

    private static final String APP_HSPM = "hspm";

    /**
     * 查看权限项
     */
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";

    private static final String CREATE_ORG = "createorg";

    /**
     * 当前用户可使用的基础资料
     *
     * @param entityNum  基础资料实体
     * @param onlyEnable 是否只取可用的
     */
    public static DynamicObject[] getBaseDataDys(String entityNum, boolean onlyEnable) {
        QFilter filter = getBaseDataFilterByOrg(entityNum, onlyEnable);
        // A null filter means no restriction, so an empty filter array is passed and every record
        // is queried.
        return new HRBaseServiceHelper(entityNum).query("id,name", filter == null ? new QFilter[0] : filter.toArray());
    }

    /**
     * 当前用户可使用的基础资料的过滤条件：创建组织在有权限的组织内；全部组织有权且不限可用时为 null
     *
     * @param entityNum  基础资料实体
     * @param onlyEnable 是否只取可用的
     */
    public static QFilter getBaseDataFilterByOrg(String entityNum, boolean onlyEnable) {
        AuthorizedOrgResult authorizedOrgResult = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSBizDataPermissionService", "getAuthorizedAdminOrgSet",
                new Object[]{RequestContext.get().getCurrUserId(), APP_HSPM, entityNum, PERM_ITEM_VIEW, CREATE_ORG});
        // When the user holds permission on all organizations no org condition is built, so the
        // method returns null if onlyEnable is false.
        QFilter filter = authorizedOrgResult.isHasAllOrgPerm() ? null
                : new QFilter(CREATE_ORG, "in", authorizedOrgResult.getHasPermOrgs());
        if (onlyEnable) {
            QFilter enableFilter = new QFilter("enable", "=", "1");
            // The enabled check is ANDed onto the org filter, or stands alone when there is no org
            // filter.
            filter = filter == null ? enableFilter : filter.and(enableFilter);
        }
        return filter;
    }
}
